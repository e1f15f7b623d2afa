package androidx.base;

/** 字符串拼接小工具。 */
public final class xb {
    public static StringBuilder p(String s) {
        return new StringBuilder(s);
    }
}
