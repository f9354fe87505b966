/**
 * Central lookup for localized text: getString and getInstrumentString read the language and
 * instrument tables held by OptionsScreen. The two static label arrays pair a key name with its
 * description for key-help forms such as the one InfoForm builds. The class also holds the mutable
 * ticks-per-column factor that turns a scroll column into a playback start tick.
 */
public final class Messages {
    
    /**
     * Ticks per grid column: the scroll column times this value is the playback start.
     */
    public static int ticksPerColumn = 10;

    public static String getString(int idx){
         return OptionsScreen.langConfig.get(idx);
     }
    
    public static String getInstrumentString(int idx) {
        return OptionsScreen.instrConfig.get(idx);
    }  
    
    public final static String[] keyLabels = {
        "<LeftSoftKey>", OptionsScreen.langConfig.get(24), 
        "<RightSoftKey>", OptionsScreen.langConfig.get(25),
        "<Fire>,<5>", OptionsScreen.langConfig.get(26) + "\n" + OptionsScreen.langConfig.get(27),
        "<9>,<Clear>", OptionsScreen.langConfig.get(28),
        "<Red Phone>", OptionsScreen.langConfig.get(29),
        "<Volume +''->", OptionsScreen.langConfig.get(30),
        "<1>", OptionsScreen.langConfig.get(31),
        "<3>", OptionsScreen.langConfig.get(32),
        "<7>,<Green Phone>", OptionsScreen.langConfig.get(33),
        "<*>,<#>,<0>", OptionsScreen.langConfig.get(34),
        OptionsScreen.settings[4] == 0 ? "<up>,<down>,<left>,<right>" : "<4>,<6>,<2>,<8> ", OptionsScreen.langConfig.get(36),
        OptionsScreen.settings[4] == 0 ? "<4>,<6>,<2>,<8>" : "<up>,<down>,<left>,<right>", OptionsScreen.langConfig.get(37)
    };

    public static final String[] digitKeyLabels = {
        "<1> ", OptionsScreen.langConfig.get(38),
        "<2> ", OptionsScreen.langConfig.get(39),
        "<3> ", OptionsScreen.langConfig.get(40),
        "<4> ", OptionsScreen.langConfig.get(41),
        "<5> ", OptionsScreen.langConfig.get(42),
        "<6> ", OptionsScreen.langConfig.get(43),
        "<7> ", OptionsScreen.langConfig.get(44),
        "<8> ", OptionsScreen.langConfig.get(45),
        "<9> ", OptionsScreen.langConfig.get(46),
        "<*> ", OptionsScreen.langConfig.get(47),
        "<0> ", OptionsScreen.langConfig.get(48),
        "<#> ", OptionsScreen.langConfig.get(49)
    };

    public Messages() {
    }

    public static void setTicksPerColumn(int ticks) {
        ticksPerColumn = ticks;
    }    

}
