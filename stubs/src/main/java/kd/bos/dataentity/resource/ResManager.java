/*
 * Stand-in for the host platform's resource texts: answers the given text, formatted with the
 * arguments, since the stand-in has one language.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String module, Object... args) {
        return args != null && args.length > 0 ? String.format(text, args) : text;
    }
}
