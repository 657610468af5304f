// Stand-in for the host platform's type kd.bos.dataentity.utils.Uuid8: short random identifiers.
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {
    private static final char[] CHARS = ("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

    private Uuid8() {
    }

    /** Eight characters drawn from a random UUID, four bits of it each. */
    public static String generateShortUuid() {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            int x = Integer.parseInt(uuid.substring(i * 4, i * 4 + 4), 16);
            sb.append(CHARS[x % 0x3E]);
        }
        return sb.toString();
    }
}
