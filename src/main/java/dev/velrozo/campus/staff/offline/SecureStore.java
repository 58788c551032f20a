/*
 * Keeps string values in a private SharedPreferences file, each encrypted with AES-GCM under a
 * 256-bit key held in the Android Keystore under one alias. put encrypts, puts the cipher-chosen
 * IV in front and Base64-encodes the result. get reverses this and deletes entries it cannot
 * decode or decrypt. The key is looked up on every call and generated on first use, so values
 * written under an earlier key become unreadable and get drops them. The public methods
 * synchronize on the instance.
 */
package dev.velrozo.campus.staff.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class SecureStore {
    private static final String ALIAS = "velrozo_campus_staff_session";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final int IV_LENGTH = 12;
    public static final String KEY_ANON_KEY = "anon_key";
    public static final String KEY_STORAGE_KEY = "auth_storage_key";
    public static final String KEY_SUPABASE_URL = "supabase_url";
    private static final String PREFS_NAME = "velrozo_secure";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public SecureStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Mode 0 makes the preferences file private to the app.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
    }

    private final SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
        // An entry under the alias that is not a secret key counts as missing, and a new AES key
        // is generated under the same alias.
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        if (secretKeyEntry != null) {
            SecretKey secretKey = secretKeyEntry.getSecretKey();
            Intrinsics.checkNotNullExpressionValue(secretKey, "getSecretKey(...)");
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        // Purpose 3 allows both encryption and decryption. The key is limited to GCM with no
        // padding, matching TRANSFORMATION.
        keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        SecretKey generatedKey = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generatedKey, "generateKey(...)");
        return generatedKey;
    }

    public final synchronized String get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        String string = this.prefs.getString(key, null);
        if (string == null) {
            return null;
        }
        try {
            // Stored value is the 12-byte IV followed by the ciphertext.
            byte[] data = Base64.decode(string, 2);
            // A value of 12 bytes or fewer holds at most the IV. It returns null and, unlike a
            // decryption failure, is left stored.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            byte[] iv = ArraysKt.copyOfRange(data, 0, IV_LENGTH);
            byte[] cipherText = ArraysKt.copyOfRange(data, IV_LENGTH, data.length);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Mode 2 decrypts with a 128-bit authentication tag. A value altered after storing, or
            // encrypted under another key, fails in doFinal.
            cipher.init(2, secretKey(), new GCMParameterSpec(128, iv));
            byte[] plain = cipher.doFinal(cipherText);
            Intrinsics.checkNotNullExpressionValue(plain, "doFinal(...)");
            return new String(plain, Charsets.UTF_8);
        } catch (Exception unused) {
            // Any failure deletes the entry synchronously, so the next get for this key finds
            // nothing and returns null at once.
            this.prefs.edit().remove(key).commit();
            return null;
        }
    }

    public final synchronized void put(String key, String value) {
        try {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(value, "value");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Mode 1 encrypts. No IV is passed, so the cipher supplies one, which is read back
            // with getIV.
            cipher.init(1, secretKey());
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] encrypted = cipher.doFinal(bytes);
            byte[] iv = cipher.getIV();
            Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
            Intrinsics.checkNotNull(encrypted);
            // Builds the IV-then-ciphertext layout that get expects. For example, a 12-byte IV and
            // a 21-byte ciphertext give 33 bytes.
            byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            Intrinsics.checkNotNull(combined);
            // commit writes synchronously, so the value is stored before put returns.
            this.prefs.edit().putString(key, Base64.encodeToString(combined, 2)).commit();
        } catch (Throwable th) {
            // Checked keystore and cipher exceptions reach the caller unchanged even though put
            // declares none.
            throw sneakyThrow(th);
        }
    }

    public final synchronized void remove(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.prefs.edit().remove(key).commit();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
