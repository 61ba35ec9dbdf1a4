/*
 * Fixed integer ids for compat notification text-appearance styles and compat widget styles, so
 * other code can refer to these styles by name instead of by raw number.
 */
package unnamed;

public abstract class CompatStyleIds {
    public static final int TextAppearance_Compat_Notification = 2132017618;
    public static final int TextAppearance_Compat_Notification_Info = 2132017619;
    public static final int TextAppearance_Compat_Notification_Line2 = 2132017620;
    public static final int TextAppearance_Compat_Notification_Time = 2132017621;
    public static final int TextAppearance_Compat_Notification_Title = 2132017622;
    public static final int Widget_Compat_NotificationActionContainer = 2132017986;
    public static final int Widget_Compat_NotificationActionText = 2132017987;
    public static final int Widget_Support_CoordinatorLayout = 2132018296;
}
