/*
 * Receives content shared by other apps and stores it for Notas without keeping it readable on
 * disk. onCreate() collects any stream URIs from the intent. With none, it saves the text
 * directly. With files, it saves on a worker thread and reports back on the UI thread. save()
 * builds one JSON payload of text and base64 file data, seals it with ShareCrypto using the public
 * key stored in preferences, and writes it to the inbox folder. done() shows the outcome, opens
 * MainActivity on success and always finishes.
 */
package app.avisos.notas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Receptor de compartidos. Otra app le manda el contenido (texto y/o
// archivos). Todo se CIFRA con la llave pública de la app y se deja
// en la carpeta privada de Notas.
public class ShareActivity extends Activity {

    /**
     * The limit is 20971520 raw bytes, counted across all files together before base64 encoding.
     */
    static final long MAX=20L*1024*1024; // 20 MB entre todos los archivos

    @Override
    protected void onCreate(Bundle saved){
        super.onCreate(saved);
        final Intent intent=getIntent();
        final ArrayList<Uri> uris=new ArrayList<>();
        try{
            // SEND_MULTIPLE carries a list of streams. Any other action is checked for a single
            // stream.
            if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
                ArrayList<Uri> list=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(list!=null) uris.addAll(list);
            }else{
                Uri one=intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(one!=null) uris.add(one);
            }
        }catch(Throwable t){}

        // Text-only saves run on the main thread and always pass false to done(), so MainActivity
        // is not opened after them.
        if(uris.isEmpty()){
            String msg;
            try{ msg=save(intent,null); }catch(Throwable t){ msg="No se pudo guardar"; }
            done(msg,false);
            return;
        }
        // Con archivos adjuntos se hace en segundo plano con aviso, para
        // que no parezca que se congeló mientras copia.
        Toast.makeText(this,"Guardando en Notas...",Toast.LENGTH_SHORT).show();
        // File copying happens off the main thread. The Toast and startActivity calls go back
        // through runOnUiThread.
        new Thread(() -> {
            String msg;
            boolean ok;
            try{
                msg=save(intent,uris);
                // Only success returns from save() begin with "Guardado", so the message prefix
                // serves as the success flag.
                ok=msg.startsWith("Guardado");
            }catch(Throwable t){
                msg="No se pudo guardar: "+t;
                ok=false;
            }
            final String m=msg;
            final boolean o=ok;
            runOnUiThread(() -> done(m,o));
        }).start();
    }

    void done(String msg,boolean ok){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
        // Si todo salió bien, abre Notas.
        if(ok){
            try{
                Intent view=new Intent(this,MainActivity.class);
                // SINGLE_TOP reuses a MainActivity already at the top of its task instead of
                // stacking a new one.
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(view);
            }catch(Throwable t){}
        }
        // The activity finishes on every path, so it never stays on screen.
        finish();
    }

    /**
     * The name comes from the provider's display name, then the URI's last segment, then
     * "archivo-" plus the 1-based index. Path and reserved characters become underscores, so
     * "a/b:c.txt" becomes "a_b_c.txt".
     */
    String nameOf(Uri uri,int index){
        String name=null;
        try(Cursor c=getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){
            if(c!=null&&c.moveToFirst()) name=c.getString(0);
        }catch(Throwable t){}
        if(name==null||name.isEmpty()){
            name=uri.getLastPathSegment();
            if(name==null||name.isEmpty()) name="archivo-"+(index+1);
        }
        // saneado para usarlo como nombre de archivo interno
        return name.replaceAll("[\\\\/:*?\"<>|]","_");
    }

    /**
     * Checks run in order: nothing to save, text longer than 200000 characters, then no stored
     * key. Each failed check returns its message instead of throwing.
     */
    String save(Intent intent,ArrayList<Uri> uris) throws Exception{
        String text=intent.getStringExtra(Intent.EXTRA_TEXT);
        String title=intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if(title==null) title=intent.getStringExtra(Intent.EXTRA_TITLE);

        SharedPreferences prefs=getSharedPreferences("share",MODE_PRIVATE);
        // The key string is empty until something has stored one under "pub".
        String pub=prefs.getString("pub","");

        boolean hasFiles=uris!=null&&!uris.isEmpty();
        if(!hasFiles&&(text==null||text.trim().isEmpty())) return "No hay nada que guardar";
        if(text!=null&&text.length()>200000) return "Es demasiado grande para guardarlo";
        if(pub.isEmpty()) return "Abre Notas una vez para activar Compartir";

        // Payload keys: t is the title, x the text, ts the save time in milliseconds, and f the
        // file list.
        JSONObject payload=new JSONObject();
        payload.put("t",title==null?"":title);
        payload.put("x",text==null?"":text);
        payload.put("ts",System.currentTimeMillis());

        int n=0;
        if(hasFiles){
            JSONArray files=new JSONArray();
            long total=0;
            for(int i=0;i<uris.size();i++){
                Uri uri=uris.get(i);
                String type=getContentResolver().getType(uri);
                if(type==null) type="application/octet-stream";
                // Each file is held fully in memory and then base64-encoded, which grows it by
                // about a third.
                ByteArrayOutputStream bo=new ByteArrayOutputStream();
                try(InputStream in=getContentResolver().openInputStream(uri)){
                    if(in==null) return "No pude leer el archivo "+(i+1);
                    byte[] b=new byte[65536];
                    int r;
                    while((r=in.read(b))>0){
                        bo.write(b,0,r);
                        total+=r;
                        // The running total spans all files. For example, with three 8 MB files
                        // the limit is crossed partway through the third.
                        if(total>MAX){
                            // Nothing is written before the loop ends, so an early return leaves
                            // no inbox file.
                            return "Demasiado grande (máximo 20 MB en total). No se guardó nada";
                        }
                    }
                }
                JSONObject o=new JSONObject();
                o.put("n",nameOf(uri,i));
                o.put("m",type);
                o.put("d",ShareCrypto.b64(bo.toByteArray()));
                files.put(o);
                n++;
            }
            payload.put("f",files);
        }

        // A sealed file is written only after every file has been read within the limit.
        String sealed=ShareCrypto.seal(pub,payload.toString().getBytes("UTF-8"));
        File dir=new File(getFilesDir(),"inbox");
        dir.mkdirs();
        // The millisecond time plus a random number from 0 to 99999 keep file names apart when
        // saves happen close together.
        File f=new File(dir,System.currentTimeMillis()+"-"+(int)(Math.random()*100000)+".json");
        try(FileOutputStream fos=new FileOutputStream(f)){
            fos.write(sealed.getBytes("UTF-8"));
        }
        if(hasFiles) return "Guardado en Notas: "+n+(n>1?" archivos":" archivo");
        return "Guardado en Notas (Rápidas)";
    }
}
