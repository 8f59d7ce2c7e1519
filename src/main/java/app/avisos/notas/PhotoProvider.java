/*
 * Serves content URIs from two folders under the app cache directory, chosen by whether the path
 * starts with /s/. fileOf() turns a URI into a file inside the chosen folder, or returns null.
 * openFile(), query() and getType() all build on it. openFile() sets access by folder, query()
 * answers only for the shared folder, and getType() guesses a MIME type from the file extension.
 */
package app.avisos.notas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Proveedor de fotos, audios y archivos.
//
// Rutas con permisos distintos:
//   /s/NOMBRE  → COMPARTIDO (cache/share): SOLO lectura. Nunca se
//                puede modificar ni borrar nada de ahí.
//   otras      → almacenamiento PRIVADO de la app (cache/photos).
//                Lectura y escritura: para guardar lo que tú
//                mismo adjuntas.
public class PhotoProvider extends ContentProvider {

    @Override
    public boolean onCreate(){
        return true;
    }

    /**
     * A null path counts as private.
     */
    boolean shared(Uri uri){
        String p=uri.getPath();
        return p!=null&&p.startsWith("/s/");
    }

    File fileOf(Uri uri){
        File base=new File(getContext().getCacheDir(),shared(uri)?"share":"photos");
        File f=new File(getContext().getCacheDir(),(shared(uri)?"share/":"photos/")+uri.getLastPathSegment());
        try{
            // The canonical path must begin with the folder plus a separator. A segment that
            // resolves elsewhere, through ".." or a symlink, gives null, and so does the sibling
            // folder cache/shareX.
            String root=base.getCanonicalPath()+File.separator;
            if(!f.getCanonicalPath().startsWith(root)) return null;
        }catch(IOException e){
            return null;
        }
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException{
        File f=fileOf(uri);
        if(f==null) throw new FileNotFoundException();
        boolean shared=shared(uri);
        int m=ParcelFileDescriptor.MODE_READ_ONLY;
        if(shared){
            // escritura: siempre denegada
            if(mode.contains("w")||!f.exists()) throw new FileNotFoundException();
        }else{
            // The private folder is created on first use.
            if(!f.getParentFile().exists()) f.getParentFile().mkdirs();
            // Any w mode opens read-write with create and truncate, so "rw" also empties an
            // existing file. Plain "r" stays read-only, and a missing file then fails inside
            // open().
            m=mode.contains("w")?(ParcelFileDescriptor.MODE_READ_WRITE|ParcelFileDescriptor.MODE_CREATE
                |ParcelFileDescriptor.MODE_TRUNCATE):m;
        }
        return ParcelFileDescriptor.open(f,m);
    }

    // Para los compartidos, devuelve nombre y tamaño real del archivo.
    @Override
    public Cursor query(Uri uri,String[] p,String s,String[] a,String o){
        // Private URIs get a null cursor. Shared ones get one row with the raw last segment as the
        // name and File.length() as the size.
        if(!shared(uri)) return null;
        File f=fileOf(uri);
        if(f==null) return null;
        MatrixCursor c=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});
        c.addRow(new Object[]{uri.getLastPathSegment(),f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri){
        // The match ignores case, so IMG.JPG gives image/jpeg. The .mp4 extension is reported as
        // audio.
        String s=uri.getLastPathSegment()==null?"":uri.getLastPathSegment().toLowerCase();
        if(s.endsWith(".jpg")||s.endsWith(".jpeg")) return "image/jpeg";
        if(s.endsWith(".png")) return "image/png";
        if(s.endsWith(".webp")) return "image/webp";
        if(s.endsWith(".gif")) return "image/gif";
        if(s.endsWith(".webm")) return "audio/webm";
        if(s.endsWith(".m4a")||s.endsWith(".mp4")) return "audio/mp4";
        if(s.endsWith(".ogg")) return "audio/ogg";
        if(s.endsWith(".mp3")) return "audio/mpeg";
        if(s.endsWith(".pdf")) return "application/pdf";
        if(s.endsWith(".txt")) return "text/plain";
        // Unknown extensions fall back by folder: generic bytes for shared files, JPEG for private
        // ones.
        return shared(uri)?"application/octet-stream":"image/jpeg";
    }

    /**
     * Insert, delete and update change nothing and report null or 0.
     */
    @Override public Uri insert(Uri u,ContentValues v){ return null; }
    @Override public int delete(Uri u,String s,String[] a){ return 0; }
    @Override public int update(Uri u,ContentValues v,String s,String[] a){ return 0; }
}
