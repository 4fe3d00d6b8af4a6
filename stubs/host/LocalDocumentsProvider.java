/*
 * Stand-in for the document picker's provider, which is the host's: it serves this machine's
 * files under a root folder, with document ids that are absolute paths (roots, documents,
 * children, open, delete), so that the Uris handed back as the picker's answer reach the app
 * through the real ContentResolver.
 */
package host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "host.documents";
    public static File root = new File("/");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE});
        c.newRow().add(Root.COLUMN_ROOT_ID, "local").add(Root.COLUMN_DOCUMENT_ID, root.getAbsolutePath())
                .add(Root.COLUMN_TITLE, root.getName());
        return c;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor c = cursor(projection);
        row(c, new File(documentId));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor c = cursor(projection);
        File[] files = new File(parentDocumentId).listFiles();
        if (files != null) for (File f : files) row(c, f);
        return c;
    }

    private static MatrixCursor cursor(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE});
    }

    private static void row(MatrixCursor c, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!new File(documentId).delete()) throw new FileNotFoundException(documentId);
    }
}
