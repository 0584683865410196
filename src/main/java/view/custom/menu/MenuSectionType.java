/*
 * Lists the kinds of menu section with fixed integer codes, which serve as RecyclerView view
 * types. fromValue maps a code back to its constant, and any unknown code yields THEME.
 */
package view.custom.menu;

public enum MenuSectionType {
    THEME(0),
    DESIGN(1),
    FILES(2),
    PLAYBACK(3),
    GENERAL(4),
    PROMO(5),
    RADIO(6),
    CAST(7),
    MORE(8);
    
    private final int value;
    
    MenuSectionType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    public static MenuSectionType fromValue(int value) {
        for (MenuSectionType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return THEME;
    }
}
