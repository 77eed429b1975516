/*
 * Parallel tables pairing six language codes with locale IDs, by index.
 */
package unnamed;

public final class Locales {
    public static final String[] languages = new String[] {"en","fr","de","it","es","zh"};
    public static final int[]  localeIds = new int[] {44,45,46,47,48,49};
}
