// Stand-in for androidx.security.crypto's EncryptedFile, not the real library: the file holds a fresh
// 12-byte IV and the content encrypted with AES-GCM under the MasterKeys key of the given alias.
package androidx.security.crypto;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedFile {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public enum FileEncryptionScheme {
        AES256_GCM_HKDF_4KB
    }

    private final File file;
    private final String keyAlias;

    private EncryptedFile(File file, String keyAlias) {
        this.file = file;
        this.keyAlias = keyAlias;
    }

    public static final class Builder {
        private final File file;
        private final String keyAlias;

        /**
         * The context and the scheme are ignored in this stub, whereas the real library keeps a
         * Tink keyset in shared preferences and encrypts with the named streaming scheme.
         */
        public Builder(File file, Context context, String keyAlias, FileEncryptionScheme fileEncryptionScheme) {
            this.file = file;
            this.keyAlias = keyAlias;
        }

        public EncryptedFile build() {
            return new EncryptedFile(file, keyAlias);
        }
    }

    // The content is encrypted and written when the stream is closed.
    public OutputStream openFileOutput() throws GeneralSecurityException, IOException {
        // This stub overwrites an existing file, whereas the real openFileOutput throws
        // IOException when the file already exists.
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, MasterKeys.get(keyAlias), new GCMParameterSpec(TAG_BITS, iv));
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(iv);
                    out.write(cipher.doFinal(toByteArray()));
                } catch (GeneralSecurityException ex) {
                    throw new IOException(ex);
                }
            }
        };
    }

    public InputStream openFileInput() throws GeneralSecurityException, IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length < IV_LENGTH) {
            throw new IOException("not an encrypted file: " + file);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, MasterKeys.get(keyAlias), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new ByteArrayInputStream(cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length)));
    }
}
