package br.com.brilanor.pml;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Cache de anexos na memória INTERNA do celular, cifrado pelo plugin nativo.
 * Cada anexo fica em UM arquivo "<id>.bin" na pasta "att".
 *
 * Escrita ATÔMICA (AtomicFile): uma escrita interrompida não deixa um
 * arquivo pela metade.
 */
final class AttachmentStore {

    private AttachmentStore() {
    }

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "att");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File file(Context c, String id) {
        // Every access goes through this check. An invalid id throws IllegalArgumentException,
        // even from exists and delete.
        if (!PmlPolicy.validAttachmentId(id)) {
            throw new IllegalArgumentException("Identificador de anexo inválido.");
        }
        return new File(dir(c), id + ".bin");
    }

    /** Grava cifrado. Devolve o tamanho em claro. */
    static synchronized long put(Context c, String id, byte[] data) throws Exception {
        // Encryption runs before the file is opened, so if it fails the stored file is left
        // untouched.
        byte[] blob = PmlNativePlugin.encrypt(data);
        AtomicFile af = new AtomicFile(file(c, id));
        FileOutputStream os = null;
        try {
            os = af.startWrite();
            os.write(blob);
            af.finishWrite(os);
        } catch (Exception e) {
            // failWrite discards the partial write, and the previous content of the file is kept.
            if (os != null) af.failWrite(os);
            throw e;
        }
        // Returns the plaintext length, not the size of the encrypted blob.
        return data.length;
    }

    /** Lê e decifra. Lança se o arquivo não existe ou a decifragem falha. */
    static synchronized byte[] read(Context c, String id) throws Exception {
        AtomicFile af = new AtomicFile(file(c, id));
        if (!af.getBaseFile().exists()) throw new Exception("Anexo não encontrado neste aparelho.");
        return PmlNativePlugin.decrypt(af.readFully());
    }

    static synchronized boolean exists(Context c, String id) {
        return file(c, id).exists();
    }

    static synchronized void delete(Context c, String id) {
        File f = file(c, id);
        if (f.exists()) f.delete();
    }

    /**
     * IDs presentes no cache de arquivos, modificados há pelo menos
     * {@code minAgeMs}.
     */
    static synchronized List<String> list(Context c, long minAgeMs) {
        List<String> ids = new ArrayList<>();
        File[] files = dir(c).listFiles();
        if (files == null) return ids;
        // A negative minAgeMs counts as 0. Example: with minAgeMs 60000, only files untouched for
        // at least a minute are listed.
        long cutoff = System.currentTimeMillis() - Math.max(0, minAgeMs);
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".bin") && f.lastModified() <= cutoff) {
                ids.add(name.substring(0, name.length() - 4));
            }
        }
        return ids;
    }

    /** Bytes ocupados pela pasta de anexos. */
    static synchronized long totalBytes(Context c) {
        long t = 0;
        File[] files = dir(c).listFiles();
        // Counts every file in the folder, not only ".bin" ones.
        if (files != null) for (File f : files) t += f.length();
        return t;
    }
}
