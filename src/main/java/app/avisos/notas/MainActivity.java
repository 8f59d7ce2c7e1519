/*
 * Notas' launcher screen. On opening it turns Share on: with no public key stored under "pub" in
 * the "share" preferences, it makes an RSA pair, stores the public key there for ShareActivity and
 * keeps the private key in the app's files. Each time it comes to the front it opens every sealed
 * share in files/inbox with that key and lists the notes newest first: title, text and files.
 */
package app.avisos.notas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Pantalla principal: activa Compartir y muestra lo compartido.
public class MainActivity extends Activity {

    LinearLayout list;

    @Override
    protected void onCreate(Bundle saved){
        super.onCreate(saved);
        try{ keys(); }catch(Throwable t){}
        list=new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(32,32,32,32);
        ScrollView scroll=new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    // The list is read again whenever Notas comes to the front, also after ShareActivity's
    // SINGLE_TOP intent reaches the one already running: onResume() follows onNewIntent().
    @Override
    protected void onResume(){
        super.onResume();
        show();
    }

    File keyFile(){
        return new File(getFilesDir(),"share.key");
    }

    // Una llave que ya existe nunca se reemplaza.
    void keys() throws Exception{
        SharedPreferences prefs=getSharedPreferences("share",MODE_PRIVATE);
        if(!prefs.getString("pub","").isEmpty()) return;
        KeyPairGenerator gen=KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair=gen.generateKeyPair();
        try(FileOutputStream fos=new FileOutputStream(keyFile())){
            fos.write(pair.getPrivate().getEncoded());
        }
        prefs.edit().putString("pub",ShareCrypto.b64(pair.getPublic().getEncoded())).commit();
    }

    void show(){
        list.removeAllViews();
        ArrayList<JSONObject> notes=new ArrayList<>();
        File[] files=new File(getFilesDir(),"inbox").listFiles();
        try{
            PrivateKey key=KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile().toPath())));
            // A share that cannot be opened is skipped, so one bad file hides no other.
            for(int i=0;files!=null&&i<files.length;i++){
                try{
                    String sealed=new String(Files.readAllBytes(files[i].toPath()),"UTF-8");
                    notes.add(new JSONObject(new String(ShareCrypto.open(key,sealed),"UTF-8")));
                }catch(Throwable t){}
            }
        }catch(Throwable t){}
        notes.sort((a,b) -> Long.compare(b.optLong("ts"),a.optLong("ts")));
        for(JSONObject note:notes){
            if(!note.optString("t").isEmpty()) add(note.optString("t"),Typeface.BOLD,32);
            if(!note.optString("x").isEmpty()) add(note.optString("x"),Typeface.NORMAL,0);
            JSONArray f=note.optJSONArray("f");
            for(int i=0;f!=null&&i<f.length();i++){
                JSONObject o=f.optJSONObject(i);
                add(o.optString("n")+" ("+o.optString("m")+")",Typeface.ITALIC,0);
            }
        }
    }

    void add(String text,int style,int top){
        TextView v=new TextView(this);
        v.setText(text);
        v.setTypeface(null,style);
        v.setPadding(0,top,0,8);
        list.addView(v);
    }
}
