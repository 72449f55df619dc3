package de.gartevan.userrelations.defaultinvitationhandler.impl.util;

/**
 * Converts user ids between IAM and this bundle
 *
 */
public final class IdUtil {
    private static final String USER_ID_PREFIX = "UID:"; //$NON-NLS-1$

    private IdUtil() {
    }

    public static long convertToIamUserOid(final String id) {
        return Long.parseLong(id.replaceAll(USER_ID_PREFIX, "")); //$NON-NLS-1$
    }

    public static String convertToIdentifier(final long id) {
        return USER_ID_PREFIX + String.valueOf(id);
    }
}
