package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads the auto-login wallet that a folder holds in the file {@value #WALLET_FILE}.
 */
@Provides
@ApplicationScoped
public class Wallets {

    /**
     * The name of the wallet file in a folder.
     */
    public static final String WALLET_FILE = "cwallet.sso";

    /**
     * Reads the wallet stored in the folder.
     *
     * @param folder the folder holding {@value #WALLET_FILE}
     * @return the wallet, or null if the folder has no wallet file
     * @throws IOException if the file cannot be read or is no wallet
     */
    public Wallet read(Path folder) throws IOException {
        Path file = folder.resolve(WALLET_FILE);
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            return Wallet.read(in);
        } catch (WalletException e) {
            throw new IOException(file + ": " + e.getCause(), e);
        }
    }
}
