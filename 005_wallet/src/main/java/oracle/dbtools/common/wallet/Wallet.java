package oracle.dbtools.common.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Stores a set of database credentials (connect string, user, password).
 */
public class Wallet {

    /**
     * Maps a (connect string, user) pair to the numeric suffix of its aliases. Insertion order
     * follows the index scan.
     */
    private final Map<Pair<String, String>, Integer> dbCredentialsLookup;
    private final OracleSecretStore store;
	private final transient IOStreams streams;
    private final OracleWallet wallet;
    
    private Wallet(IOStreams streams, OracleWallet wallet) throws WalletException {
    	try {
    		this.streams = streams;
    		this.wallet = wallet;
    		this.store = wallet.getSecretStore();
    		
    		dbCredentialsLookup = new LinkedHashMap<>();
    		
            // Credentials are stored under numbered aliases starting at 1
            int i = 1;
            boolean scanning = true;
            // Scanning stops at the first index with no connect-string alias, so entries after a
            // gap in the numbering are never loaded. For example, aliases 1, 2 and 4 give two
            // lookup entries, and i ends at 3.
            while (scanning) {
                if (store.containsAlias(CONNECT_STRING + i)) {
                	String connectString = new String(store.getSecret(CONNECT_STRING + i));
                    // Expects a user alias with the same index as each connect string found.
                    String user = new String(store.getSecret(USER + i));
                    Pair<String, String> key = Pair.pair(connectString, user);
                    // If two indices hold the same connect string and user, the higher index
                    // replaces the earlier one, so getPassword returns the later password.
                    dbCredentialsLookup.put(key, i);
                    i++;
                } else {
                    scanning = false;
                }
            }
            
    	} catch (IOException | OracleSecretStoreException e) {
    		// IO and secret-store failures during loading are both wrapped, so callers only handle
    		// WalletException.
    		throw new WalletException(e);
    	}
    }

    /**
     * Returns the password for the given connect string and user.
     *
     * @param connectString The connect string for the database. E.g. 
     * 	jdbc:ucp:oracle:oci:@db.example:1521/service.example   
     * @param user The user for the database.
     * 
     * @return The password for the connect string and user.
     * @throws WalletException If an error occurs while retrieving the
     * password.
     */
    public char[] getPassword(String connectString, String user) throws WalletException {
    	Pair<String, String> key = Pair.pair(connectString, user);
        Integer index = dbCredentialsLookup.get(key);
        if (index == null) {
            // An unknown pair raises IllegalArgumentException, not WalletException, so callers
            // that catch only WalletException will not handle it.
            throw new IllegalArgumentException(key.toString());
        } else {
        	try {
        		return store.getSecret(PASSWORD + index);
        	} catch (OracleSecretStoreException e) {
        		throw new WalletException(e);
        	}
        }
    }

    /**
     * Writes the wallet.
     * @param out The stream the wallet data is written to.
     * @throws WalletException If an error occurs.
     */
    public void write(OutputStream out) throws WalletException {
        	try {
        		InputStream payload = wallet.getWalletArray(true);
        		streams.copy(payload, out);
 			} catch (IOException e) {
 				throw new WalletException(e);
			}
    }
    
    /**
    * Returns a Wallet.Builder that can be used to build a Wallet.
    * @return A new Wallet.Builder.
    * @throws WalletException If an error occurs.
    */
    public static Builder builder() throws WalletException {
    	return new Builder();
    }
    
    /**
     * Reads a Wallet from the provided InputStream.
     * @param in An InputStream containing wallet data.
     * @return The Wallet.
     * @throws WalletException If an error occurs.
     */
    public static Wallet read(InputStream in) throws WalletException {
    	try {
    		OracleWallet wallet = new OracleWallet();
    		wallet.setWalletArray(in, null);
    		return new Wallet(STREAMS, wallet);
    	} catch (IOException e) {
    		throw new WalletException(e);
    	}
    }
    
    private static final IOStreams STREAMS = new IOStreamsProvider();
    private static final String USER = "oracle.security.client.username";
    private static final String CONNECT_STRING = "oracle.security.client.connect_string";
    private static final String PASSWORD = "oracle.security.client.password";
     
    /**
     * Builds a new Wallet.
     */
    public static class Builder {
    	private final OracleSecretStore store;
    	private final OracleWallet wallet;
    	
    	Builder() throws WalletException {
    		try {
    			wallet = new OracleWallet();
    			wallet.createSSO();
    			store = wallet.getSecretStore();
    		} catch (IOException | OracleSecretStoreException e) {
    			throw new WalletException(e);
    		}

	    }
    	
        /** Adds an entry to the wallet.
         * The entry is stored as a 'credential', whose alias is the connection
         * string. This credential has two fields: user and password.
         *
         * @param connectString The connect string for the database.
         * @param user The user for the database.
         * @param password The password of the user.
         * @return This Wallet.Builder.
         * @throws WalletException If an error occurs.
         */
	     public Builder add(String connectString, String user, String password) throws WalletException {
             try {
				// A null argument fails here with a NullPointerException from toCharArray, which
				// is not wrapped.
				store.createCredential(connectString.toCharArray(), user.toCharArray(), password.toCharArray());
			} catch (OracleSecretStoreException e) {
				throw new WalletException(e);
			}
			return this;
	    }

	     /**
	      * Builds the Wallet.
	      * @return The Wallet.
	      * @throws WalletException If an error occurs.
	      */
	     public Wallet build() throws WalletException {
	    	 try {
				// The Wallet constructor reads the secret store back from the wallet, so the
				// builder's store has to be set on the wallet first.
				wallet.setSecretStore(store);
			
		    	return new Wallet(STREAMS, wallet);
	    	 } catch (IOException | OracleSecretStoreException e) {
	    		 throw new WalletException(e);
	    	 }
	     }	    	
     }
        
	     
}
