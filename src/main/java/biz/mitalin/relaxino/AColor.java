package biz.mitalin.relaxino;

/**
 * Collection of colours for ease of adjustment
 */
final class AColor {

    /**
     * Values are ARGB; the leading FF keeps every colour fully opaque.
     */
    static int RED = 0xFFFF0000;
    static int GREEN = 0xFF00FF00;
    static int BLUE = 0xFF0000FF;
    static int PURPLE = 0xFFAA00AA;
    static int BLACK = 0xFF000000;

}
