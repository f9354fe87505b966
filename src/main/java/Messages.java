/**
 * The label arrays are filled once at class load, so OptionsScreen must have loaded its text and
 * settings before Messages is first used.
 */
public final class Messages {
    
    /**
     * VolumeForm multiplies the scroll column by this value to get the playback start.
     */
    public static int level = 10;

    public static String getString(int idx){
         return OptionsScreen.langConfig.getText(idx);
     }
    
    public static String getHint(int idx) {
        return OptionsScreen.instrConfig.getText(idx);
    }  
    
    /**
     * Laid out as key/description pairs: even indexes are keys and odd ones their text.
     */
    public final static String[] keyLabels = {
        "<LeftSoftKey>", OptionsScreen.langConfig.getText(24), 
        "<RightSoftKey>", OptionsScreen.langConfig.getText(25),
        "<Fire>,<5>", OptionsScreen.langConfig.getText(26) + "\n" + OptionsScreen.langConfig.getText(27),
        "<9>,<Clear>", OptionsScreen.langConfig.getText(28),
        "<Red Phone>", OptionsScreen.langConfig.getText(29),
        "<Volume +''->", OptionsScreen.langConfig.getText(30),
        "<1>", OptionsScreen.langConfig.getText(31),
        "<3>", OptionsScreen.langConfig.getText(32),
        "<7>,<Green Phone>", OptionsScreen.langConfig.getText(33),
        "<*>,<#>,<0>", OptionsScreen.langConfig.getText(34),
        OptionsScreen.settings[4] == 0 ? "<up>,<down>,<left>,<right>" : "<4>,<6>,<2>,<8> ", OptionsScreen.langConfig.getText(36),
        OptionsScreen.settings[4] == 0 ? "<4>,<6>,<2>,<8>" : "<up>,<down>,<left>,<right>", OptionsScreen.langConfig.getText(37)
    };

    public static final String[] digitKeyLabels = {
        "<1> ", OptionsScreen.langConfig.getText(38),
        "<2> ", OptionsScreen.langConfig.getText(39),
        "<3> ", OptionsScreen.langConfig.getText(40),
        "<4> ", OptionsScreen.langConfig.getText(41),
        "<5> ", OptionsScreen.langConfig.getText(42),
        "<6> ", OptionsScreen.langConfig.getText(43),
        "<7> ", OptionsScreen.langConfig.getText(44),
        "<8> ", OptionsScreen.langConfig.getText(45),
        "<9> ", OptionsScreen.langConfig.getText(46),
        "<*> ", OptionsScreen.langConfig.getText(47),
        "<0> ", OptionsScreen.langConfig.getText(48),
        "<#> ", OptionsScreen.langConfig.getText(49)
    };

    public Messages() {
    }

    public static void setLevel(int idx) {
        level = idx;
    }    

}
