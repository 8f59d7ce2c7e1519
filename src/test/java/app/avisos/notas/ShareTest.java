/*
 * Runs the share path end to end under Robolectric. MainActivity opened from the launcher makes
 * the key, and ShareActivity gets a send intent. Its Toast and any activity it starts are checked.
 * MainActivity, brought to the front, shows what the inbox holds. Order matters: a share made
 * before Notas has ever been opened is refused.
 */
package app.avisos.notas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Notas opened from the launcher and shares handed to ShareActivity, through the manifest.
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    Application app=RuntimeEnvironment.getApplication();

    ActivityController<MainActivity> open(){
        return Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    // Runs ShareActivity until it finishes, letting its worker thread report back.
    void share(Intent intent) throws Exception{
        // setup() runs create, start and resume. The work then ends on another thread, so the main
        // looper is idled every 10 ms, for about 10 seconds at most, to run what that thread posts
        // back.
        ShareActivity a=Robolectric.buildActivity(ShareActivity.class,intent).setup().get();
        for(int i=0;i<1000&&!a.isFinishing();i++){
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
    }

    Intent text(String subject,String text){
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT,subject).putExtra(Intent.EXTRA_TEXT,text);
    }

    // A file that another app offers, served by Notas' own provider from cache/share.
    Uri file(String name,int size) throws Exception{
        File dir=new File(app.getCacheDir(),"share");
        dir.mkdirs();
        // The content is size zero bytes; only its length matters to the size limits.
        try(FileOutputStream out=new FileOutputStream(new File(dir,name))){ out.write(new byte[size]); }
        // Uri.encode keeps a name such as lista:1.txt inside one path segment.
        return Uri.parse("content://app.avisos.notas.prueba.fotos/s/"+Uri.encode(name));
    }

    String screen(MainActivity a){
        StringBuilder s=new StringBuilder();
        for(int i=0;i<a.list.getChildCount();i++) s.append(((TextView)a.list.getChildAt(i)).getText()).append('\n');
        return s.toString();
    }

    int inbox(){
        String[] names=new File(app.getFilesDir(),"inbox").list();
        // With no inbox folder yet, nothing has been saved.
        return names==null?0:names.length;
    }

    @Test
    public void sharedTextShowsInNotasNewestFirst() throws Exception{
        open();
        share(text("Compra","leche y pan"));
        assertEquals("Guardado en Notas (Rápidas)",ShadowToast.getTextOfLatestToast());
        // A text share saves without starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The short sleep keeps the second share's ts later than the first, so the newest-first
        // order is well defined.
        Thread.sleep(5);
        share(text(null,"llamar a Ana"));
        // Opening Notas again keeps its key, so earlier shares still open.
        String shown=screen(open().get());
        assertTrue(shown,shown.contains("Compra\nleche y pan\n"));
        // The later share, which has no title, is listed above the earlier one.
        assertTrue(shown,shown.indexOf("llamar a Ana")<shown.indexOf("Compra"));
    }

    @Test
    public void sharedFilesAreListedInTheNotasThatShareOpens() throws Exception{
        ActivityController<MainActivity> main=open();
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM,file("lista:1.txt",10)));
        assertEquals("Guardado en Notas: 1 archivo",ShadowToast.getTextOfLatestToast());
        Intent started=shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP,started.getFlags());
        // This follows the platform's order: pause, new intent, resume, so onResume reloads the
        // list.
        main.pause().newIntent(started).resume();
        // The colon in lista:1.txt is saved as an underscore.
        assertTrue(screen(main.get()),screen(main.get()).contains("lista_1.txt (text/plain)"));

        ArrayList<Uri> two=new ArrayList<>();
        two.add(file("foto.jpg",100));
        two.add(file("doc.pdf",100));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,two));
        assertEquals("Guardado en Notas: 2 archivos",ShadowToast.getTextOfLatestToast());
        main.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        String shown=screen(main.get());
        assertTrue(shown,shown.startsWith("foto.jpg (image/jpeg)\ndoc.pdf (application/pdf)\nlista_1.txt"));
    }

    @Test
    public void refusedSharesSaveNothing() throws Exception{
        share(text(null,"antes de abrir Notas"));
        // No public key is stored yet, because MainActivity has not been opened.
        assertEquals("Abre Notas una vez para activar Compartir",ShadowToast.getTextOfLatestToast());
        open();
        share(text(null," "));
        assertEquals("No hay nada que guardar",ShadowToast.getTextOfLatestToast());
        // A text of 200001 chars is over the limit.
        share(text(null,new String(new char[200001]).replace('\0','a')));
        assertEquals("Es demasiado grande para guardarlo",ShadowToast.getTextOfLatestToast());
        ArrayList<Uri> big=new ArrayList<>();
        big.add(file("a.bin",11*1024*1024));
        // Each file alone is under 20 MB, but together 11+10=21 MB is over, so the whole share is
        // refused.
        big.add(file("b.bin",10*1024*1024));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,big));
        assertEquals("Demasiado grande (máximo 20 MB en total). No se guardó nada",ShadowToast.getTextOfLatestToast());
        // None of the refused shares left a file in the inbox or opened Notas.
        assertEquals(0,inbox());
        assertFalse(shadowOf(app).getNextStartedActivity()!=null);
    }
}
