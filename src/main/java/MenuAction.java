/**
 * Menu entry that, when chosen, passes its key code to the owner's handleKey and returns whether
 * the menu closes.
 */
class MenuAction {
    private final MenuController owner;
    private String label;
    private int code;

    public MenuAction(MenuController owner, String label, int keyCode) {
        this.owner = owner;
        this.label = label;
        this.code = keyCode;
    }

    public final String getLabel() {
        return this.label;
    }

    public boolean dispatchAction() {
        return MenuController.dispatchKey(this.owner, this.code);
    }
}
