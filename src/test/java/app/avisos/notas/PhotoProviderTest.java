/*
 * Drives PhotoProvider through the app's ContentResolver under Robolectric. Names under s/ map to
 * cache/share and open read-only; other names map to cache/photos and can be written and read
 * back. The tests also check that encoded names cannot step out of their folder, that only shared
 * files answer queries, and how a type is picked.
 */
package app.avisos.notas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// PhotoProvider through a ContentResolver and the authority in the manifest.
@RunWith(RobolectricTestRunner.class)
public class PhotoProviderTest {

    ContentResolver cr=RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The provider works in this same cache folder, as the file checks below rely on.
     */
    File cache=RuntimeEnvironment.getApplication().getCacheDir();

    Uri uri(String path){
        return Uri.parse("content://app.avisos.notas.prueba.fotos/"+path);
    }

    void write(Uri u,String mode,String text) throws Exception{
        try(OutputStream out=cr.openOutputStream(u,mode)){ out.write(text.getBytes()); }
    }

    String read(Uri u) throws Exception{
        try(InputStream in=cr.openInputStream(u)){ return new String(in.readAllBytes()); }
    }

    /**
     * Any open must throw FileNotFoundException. fail() raises an AssertionError, which is not an
     * Exception, so it escapes the catch, and an open that succeeds fails the test.
     */
    void refused(Uri u,String mode){
        try{
            cr.openFileDescriptor(u,mode).close();
            fail(u+" "+mode);
        }catch(Exception e){
            assertTrue(e instanceof FileNotFoundException);
        }
    }

    @Test
    public void privateFilesAreWrittenAndReadBack() throws Exception{
        // The photos folder does not exist until the first write creates it.
        assertFalse(new File(cache,"photos").exists());
        write(uri("foto.jpg"),"w","una foto larga");
        assertEquals("una foto larga",read(uri("foto.jpg")));
        write(uri("foto.jpg"),"rw","otra");
        // The shorter second write must replace the whole content, so nothing of the longer first
        // text remains after the rw open.
        assertEquals("otra",read(uri("foto.jpg")));
        assertTrue(new File(cache,"photos/foto.jpg").isFile());
        refused(uri("nada.jpg"),"r");
    }

    @Test
    public void sharedFilesAreReadOnly() throws Exception{
        new File(cache,"share").mkdirs();
        try(FileOutputStream out=new FileOutputStream(new File(cache,"share/nota.txt"))){ out.write("hola".getBytes()); }
        Uri u=uri("s/nota.txt");
        assertEquals("hola",read(u));
        refused(u,"w");
        refused(u,"rw");
        refused(uri("s/falta.txt"),"r");
        try(Cursor c=cr.query(u,null,null,null,null)){
            assertTrue(c.moveToFirst());
            assertEquals("nota.txt",c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file's byte length, 4 for hola.
            assertEquals(4,c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A name outside s/ gets no cursor at all.
        assertNull(cr.query(uri("foto.jpg"),null,null,null,null));
    }

    @Test
    public void namesLeadingOutOfTheirFolderAreRefused(){
        // %2F keeps the slash inside one path segment, which decodes to ../photos/foto.jpg; such a
        // name must be refused, not followed.
        refused(uri("s/..%2Fphotos%2Ffoto.jpg"),"r");
        refused(uri("..%2Fshare%2Fnota.txt"),"w");
        assertNull(cr.query(uri("s/..%2Fshare%2F..%2Fx"),null,null,null,null));
    }

    @Test
    public void typesFollowTheExtensionThenTheFolder(){
        // The extension matches whatever its case.
        assertEquals("image/jpeg",cr.getType(uri("s/IMG.JPG")));
        assertEquals("audio/mp4",cr.getType(uri("nota.m4a")));
        assertEquals("application/pdf",cr.getType(uri("s/doc.pdf")));
        // An unknown extension gives octet-stream under s/, but image/jpeg in the photos folder.
        assertEquals("application/octet-stream",cr.getType(uri("s/datos.bin")));
        assertEquals("image/jpeg",cr.getType(uri("datos.bin")));
    }
}
