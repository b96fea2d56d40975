// Phone key codes and the key actions that KeyEvents hands to the screens
public final class KeyMap
{
    // digits 0-9, star, pound, up, down, left, right, fire, left soft key, right soft key
    public static final int[] codes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7 };

    public static final byte[] actions = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 23, 22 };
}
