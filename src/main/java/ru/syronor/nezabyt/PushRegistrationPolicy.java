/*
 * Pure helpers for push registration: a SHA-256 hex fingerprint of a session token, a check that a
 * queued job's snapshot still matches current state, and a test for which HTTP statuses are worth
 * retrying.
 */
package ru.syronor.nezabyt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class PushRegistrationPolicy {
    /**
     * Each digest byte becomes two lowercase hex digits, so the result is always 64 characters. A
     * missing SHA-256 provider is rethrown as IllegalStateException.
     */
    static String hash(String token) {
        try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)); StringBuilder result = new StringBuilder(); for (byte part : digest) result.append(String.format("%02x", part)); return result.toString(); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
    static boolean matches(String queuedHash, String queuedRegistration, String queuedEpoch, String token, boolean enabled, String currentRegistration, String currentEpoch) {
        // An empty token, a null or empty queued registration, or a null or empty epoch rejects
        // the job even when the current values are empty too.
        return enabled && !token.isEmpty() && queuedHash != null && queuedHash.equals(hash(token)) && queuedRegistration != null && !queuedRegistration.isEmpty() && queuedRegistration.equals(currentRegistration) && queuedEpoch != null && !queuedEpoch.isEmpty() && queuedEpoch.equals(currentEpoch);
    }
    /**
     * For example, 408, 429 and 503 return true, and 404 returns false.
     */
    static boolean retryStatus(int status) { return status == 408 || status == 429 || status >= 500; }
}
