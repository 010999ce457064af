/*
 * Tests reading wallets from a folder through Wallets. One test builds a wallet with two
 * credentials for the same connect string, writes it to the wallet file name in a temporary folder
 * and reads it back. It also checks that an empty folder yields null and that a file holding other
 * bytes surfaces as an IOException.
 */
package oracle.dbtools.common.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.conf.wallets.Wallets;

public class WalletTest {

    @Rule
    public TemporaryFolder pool = new TemporaryFolder();

    @Test
    public void roundTripThroughPoolFolder() throws Exception {
        Path folder = pool.getRoot().toPath();
        Wallets wallets = new Wallets();
        // The temporary folder has no wallet file yet, so read returns null rather than throwing.
        assertNull(wallets.read(folder));

        Wallet built = Wallet.builder()
                .add("db.example:1521/svc", "hr", "hr-pass")
                .add("db.example:1521/svc", "scott", "tiger")
                .build();
        try (OutputStream out = Files.newOutputStream(folder.resolve(Wallets.WALLET_FILE))) {
            built.write(out);
        }

        Wallet read = wallets.read(folder);
        assertArrayEquals("hr-pass".toCharArray(), read.getPassword("db.example:1521/svc", "hr"));
        assertArrayEquals("tiger".toCharArray(), read.getPassword("db.example:1521/svc", "scott"));
        try {
            // The test expects the user name to match by exact case, so "HR" finds no credential
            // and throws IllegalArgumentException.
            read.getPassword("db.example:1521/svc", "HR");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(expected = IOException.class)
    public void fileThatIsNoWallet() throws Exception {
        Path folder = pool.getRoot().toPath();
        Files.write(folder.resolve(Wallets.WALLET_FILE), "not a wallet".getBytes("UTF-8"));
        // Wallets wraps the WalletException raised while parsing into an IOException that names
        // the file.
        new Wallets().read(folder);
    }
}
