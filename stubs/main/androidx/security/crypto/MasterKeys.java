// Stand-in for androidx.security.crypto's MasterKeys, not the real library: the device's key store is
// not rebuilt; getOrCreate makes an AES-256 key once per alias with javax.crypto and keeps it in the process.
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class MasterKeys {
    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder("_androidx_security_master_key_",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    private static final Map<String, SecretKey> keys = new HashMap<>();

    private MasterKeys() {
    }

    public static String getOrCreate(KeyGenParameterSpec keyGenParameterSpec) throws GeneralSecurityException {
        String alias = keyGenParameterSpec.getKeystoreAlias();
        if (!keys.containsKey(alias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(keyGenParameterSpec.getKeySize());
            keys.put(alias, keyGenerator.generateKey());
        }
        return alias;
    }

    // null when this process made no key under the alias
    static SecretKey get(String alias) {
        return keys.get(alias);
    }
}
