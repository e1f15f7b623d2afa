/*
 * Stores text files in a pan folder under the app's files directory, encrypted with AES-GCM under
 * one app-wide key. The key is generated as 32 random bytes and kept in Base64 in Hawk. write
 * encrypts with a fresh IV and writes marker, IV, then ciphertext and tag through a temp file.
 * readRaw decrypts a file only when it starts with that marker and otherwise returns its bytes
 * unchanged. materialize copies decrypted bytes into pan_dec, and remove and purge delete from
 * both folders. Every method taking a file name reduces it with baseName first. Most failures are
 * logged or ignored and come back as null or false.
 */
package com.github.tvbox.osc.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.base.InfoLog;

import com.github.tvbox.osc.base.App;
import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网盘凭据"加密保险箱"统一管理器。
 *
 *   1) pan/ 下的文件用 AES-GCM 加密落盘，密钥只在 Hawk(SharedPreferences) 里保存一份；
 *   2) readByName()/readByFile() 在内存中解密并返回明文；
 *   3) materialize() 会往 pan_dec/ 写一份解密后的明文文件；
 *   4) purge() 清空 pan/ 与 pan_dec/ 下的文件。
 *
 * 格式约定: [MAGIC 3 字节=0x50,0x5A,0x31 ("PZ1")] [IV 12 字节] [AES-GCM 密文+tag]。
 *           读取时若 magic 不匹配就**原样返回内容**。
 */
public final class PanCrypto {
    private PanCrypto() {}

    private static final String MAGIC = "PZ1";
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * Fed into every encryption and decryption as associated data; a file sealed with different
     * data fails the tag check on read.
     */
    private static final byte[] AAD = "example-pan-vault-v1".getBytes(StandardCharsets.UTF_8);
    private static final String KEY_HAWK = "pan_vault_key";

    /**
     * Volatile so the unlocked fast path in key() sees an array fully published by another thread.
     */
    private static volatile byte[] keyCache;

    /** 获取（首次创建）AES 主密钥，存在 Hawk 里。 */
    private static byte[] key() {
        byte[] k = keyCache;
        if (k != null) return k;
        // The second check inside the lock stops two threads from each generating and storing a
        // different key.
        synchronized (PanCrypto.class) {
            if (keyCache != null) return keyCache;
            try {
                String b64 = Hawk.get(KEY_HAWK, "");
                if (!TextUtils.isEmpty(b64)) {
                    byte[] b = Base64.decode(b64, Base64.NO_WRAP);
                    // A missing stored value, or one decoding to fewer than 16 bytes, falls
                    // through and a new key is generated and stored in its place.
                    if (b != null && b.length >= 16) {
                        keyCache = b;
                        return b;
                    }
                }
                byte[] nk = new byte[32];
                new SecureRandom().nextBytes(nk);
                // Persisting the key lets files written now be decrypted after the process
                // restarts.
                Hawk.put(KEY_HAWK, Base64.encodeToString(nk, Base64.NO_WRAP));
                keyCache = nk;
                return nk;
            } catch (Throwable th) {
                InfoLog.log("PanCrypto: 密钥初始化失败 " + th);
                // A null key makes write return false and makes reads of encrypted files return
                // null.
                return null;
            }
        }
    }

    private static File sub(String name) {
        try {
            // Null until the application instance is set, in which case every caller sees a
            // missing folder.
            Context c = App.instance;
            if (c == null) return null;
            File root = c.getFilesDir();
            if (root == null) return null;
            return new File(root, name);
        } catch (Throwable ignore) { return null; }
    }

    /** 简单的文件名清洗：去掉目录部分，只保留最后一段文件名；为空时返回 null。 */
    private static String baseName(String fileName) {
        if (fileName == null) return null;
        String f = fileName.trim();
        if (f.length() == 0) return null;
        // Both separators count; for example " a/b\c.json " becomes "c.json", and "dir/" becomes
        // null.
        int p = Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'));
        if (p >= 0) f = f.substring(p + 1);
        f = f.trim();
        return f.length() == 0 ? null : f;
    }

    // ---------------------------------------------------------------------------------
    // 对外 API
    // ---------------------------------------------------------------------------------

    /** 判断 pan/ 内是否已有该文件（不区分加密明文）。 */
    public static boolean has(String fileName) {
        try {
            // A null base name makes the File constructor throw, which the catch turns into false.
            File f = new File(sub("pan"), baseName(fileName));
            return f.exists() && f.length() > 3;
        } catch (Throwable ignore) { return false; }
    }

    /**
     * 读 pan/ 内的加密文件、并**内存解密**返回明文串。
     * 不负责把明文落地到 pan_dec/（需要文件时用 {@link #materialize}）。
     */
    public static String readByName(String fileName) {
        byte[] bin = readRaw(baseName(fileName));
        if (bin == null) return null;
        return new String(bin, StandardCharsets.UTF_8);
    }

    public static String readByFile(File f) {
        if (f == null) return null;
        return readByName(f.getName());
    }

    private static byte[] readRaw(String baseName) {
        if (TextUtils.isEmpty(baseName)) return null;
        try {
            File f = new File(sub("pan"), baseName);
            // Files of 3 bytes or fewer cannot even hold the marker and are treated as missing,
            // the same threshold has uses.
            if (!f.isFile() || f.length() <= 3) return null;
            byte[] raw;
            {
                int sz = (int) f.length();
                raw = new byte[sz];
                FileInputStream fis = new FileInputStream(f);
                try {
                    int off = 0;
                    while (off < sz) {
                        int r = fis.read(raw, off, sz - off);
                        if (r <= 0) break;
                        off += r;
                    }
                    // A short read returns null rather than passing partial data to decryption.
                    if (off != sz) return null;
                } finally {
                    try { fis.close(); } catch (Throwable ignore) {}
                }
            }
            // magic 识别，不匹配则原样返回
            if (raw.length >= 3 && raw[0] == 'P' && raw[1] == 'Z' && raw[2] == '1') {
                byte[] k = key();
                if (k == null) return null;
                // The IV is bytes 3 to 14, and the rest is ciphertext plus the 16-byte tag.
                // doFinal checks the tag, so a different key, different associated data or altered
                // bytes make it throw, and the catch turns that into null.
                byte[] iv = Arrays.copyOfRange(raw, 3, 3 + IV_LEN);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
                c.updateAAD(AAD);
                return c.doFinal(raw, 3 + IV_LEN, raw.length - 3 - IV_LEN);
            }
            return raw;   // 明文原样回
        } catch (Throwable th) {
            InfoLog.log("PanCrypto: 读取/解密失败 " + baseName + " " + th);
            return null;
        }
    }

    /**
     * 把 pan/ 内的加密文件解密后写到 pan_dec/，返回写出的文件。
     * 只有实际读到内容时才创建/写入。
     */
    public static File materialize(String fileName) {
        // Goes through readRaw, so an unencrypted file is copied as-is; the output keeps the same
        // base name and is overwritten on every call.
        String bn = baseName(fileName);
        byte[] dec = readRaw(bn);
        if (dec == null) return null;
        try {
            File dir = sub("pan_dec");
            if (dir == null) return null;
            if (!dir.exists() && !dir.mkdirs()) return null;
            File out = new File(dir, bn);
            FileOutputStream fos = new FileOutputStream(out, false);
            try { fos.write(dec); fos.flush(); }
            finally { try { fos.close(); } catch (Throwable ignore) {} }
            return out;
        } catch (Throwable th) {
            InfoLog.log("PanCrypto: materialize 失败 " + bn + " " + th);
            return null;
        }
    }

    /**
     * 把明文串加密写入 pan/ 下 fileName；同时覆盖旧文件。
     * @param plainText 不可为 null，可为空串
     */
    public static boolean write(String fileName, String plainText) {
        fileName = baseName(fileName);  // 与 has/readByName/remove 一样只取文件名
        // Empty plaintext is allowed and yields a 31-byte file: 3 marker bytes, 12 IV bytes and a
        // 16-byte tag.
        if (TextUtils.isEmpty(fileName) || plainText == null) return false;
        try {
            byte[] k = key();
            File dir = sub("pan");
            if (k == null || dir == null) return false;
            if (!dir.exists() && !dir.mkdirs()) return false;
            byte[] iv = new byte[IV_LEN];
            // A fresh random IV on each write, since GCM must never reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
            c.updateAAD(AAD);
            byte[] body = c.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream bos = new ByteArrayOutputStream(3 + IV_LEN + body.length);
            bos.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
            bos.write(iv);
            bos.write(body);
            byte[] enc = bos.toByteArray();
            // 先写 tmp，再 rename
            File tmp = new File(dir, fileName + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp, false);
            try { fos.write(enc); fos.flush(); }
            finally { try { fos.close(); } catch (Throwable ignore) {} }
            File dst = new File(dir, fileName);
            if (dst.exists()) dst.delete();
            if (!tmp.renameTo(dst)) {
                // rename 失败就直接 copy
                FileOutputStream copy = new FileOutputStream(dst, false);
                try { copy.write(enc); copy.flush(); } finally { try { copy.close(); } catch (Throwable ig) {} }
                try { tmp.delete(); } catch (Throwable ignore) {}
            }
            // Success means the destination exists with more than 3 bytes, the same test has and
            // readRaw apply.
            return dst.exists() && dst.length() > 3;
        } catch (Throwable th) {
            InfoLog.log("PanCrypto: write 失败 " + fileName + " " + th);
            return false;
        }
    }

    /**
     * 清空 pan/ 与 pan_dec/ 两层目录下的文件。
     * 单个文件删除异常会被忽略；有删除时记一次日志。
     */
    public static void purge() {
        // Only regular files directly inside each folder are deleted; subfolders and their
        // contents are left alone.
        String[] names = {"pan", "pan_dec"};
        int n = 0;
        for (String name : names) {
            File d = sub(name);
            if (d == null || !d.isDirectory()) continue;
            File[] ls = d.listFiles();
            if (ls == null) continue;
            for (File f : ls) {
                try {
                    if (!f.isFile()) continue;
                    if (f.delete()) n++;
                } catch (Throwable ignore) {}
            }
        }
        // n counts successful deletions across both folders, so nothing is logged when both were
        // already empty.
        if (n > 0) InfoLog.log("PanCrypto: 已清空加密保险箱 n=" + n);
    }

    /** 调试信息：pan/ 与 pan_dec/ 的文件数，以及是否已有密钥。 */
    public static String debugInfo() {
        File d1 = sub("pan");
        File d2 = sub("pan_dec");
        int n1 = 0, n2 = 0;
        if (d1 != null && d1.isDirectory()) {
            File[] ls = d1.listFiles(); if (ls != null) n1 = ls.length;
        }
        if (d2 != null && d2.isDirectory()) {
            File[] ls = d2.listFiles(); if (ls != null) n2 = ls.length;
        }
        // Key presence counts either the cached key or a non-empty stored value, and unlike key()
        // it never creates one.
        return "vault=" + n1 + " plain=" + n2 + " key=" + (keyCache != null || !TextUtils.isEmpty(Hawk.get(KEY_HAWK, "")));
    }

    /** 删除 pan/ 与 pan_dec/ 内的同名文件。 */
    public static void remove(String fileName) {
        String bn = baseName(fileName);
        if (bn == null) return;
        // The encrypted file and its decrypted copy are both removed; missing files are skipped
        // silently and only actual deletions are logged.
        String[] roots = {"pan", "pan_dec"};
        for (String r : roots) {
            try {
                File f = new File(sub(r), bn);
                if (f.isFile() && f.delete()) {
                    InfoLog.log("PanCrypto: 已删除 " + r + "/" + bn);
                }
            } catch (Throwable ignore) {}
        }
    }
}
