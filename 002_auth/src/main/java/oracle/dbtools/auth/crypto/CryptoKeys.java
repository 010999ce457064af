package oracle.dbtools.auth.crypto;

/**
 * The keys with which a schema's tokens are signed and encrypted.
 */
public interface CryptoKeys {
}
