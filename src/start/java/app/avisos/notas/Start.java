/*
 * Starts Notas under Robolectric, its host here, doing the launcher's and the share sheet's part
 * and no more. It opens MainActivity as the launcher does. Given a text and/or file paths, it then
 * hands them to ShareActivity as a share sheet does and lets it finish, and it prints the Toasts
 * and the text that MainActivity's screen shows. Arguments: [--subject TITLE] [TEXT|PATH]...
 * Paths of existing files are shared as streams, every other word as the text.
 */
package app.avisos.notas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {

    // Robolectric loads this class again in its own sandbox, so the arguments pass through a
    // system property.
    public static void main(String[] args){
        System.setProperty("notas.start",String.join("\n",args));
        Result r=new JUnitCore().run(Start.class);
        for(Failure f:r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful()?0:1);
    }

    int toasts=0;

    // Robolectric keeps each Toast's text in its shadow.
    void printToasts(){
        List<Toast> shown=shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for(;toasts<shown.size();toasts++)
            System.out.println("Toast: "+ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)),"text"));
    }

    @Test
    public void start() throws Exception{
        Application app=RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main=Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        String subject=null,text="";
        ArrayList<Uri> files=new ArrayList<>();
        String[] args=System.getProperty("notas.start","").split("\n");
        for(int i=0;i<args.length;i++){
            if(args[i].equals("--subject")&&i+1<args.length) subject=args[++i];
            else if(new File(args[i]).isFile()) files.add(Uri.fromFile(new File(args[i]).getAbsoluteFile()));
            else if(!args[i].isEmpty()) text=text.isEmpty()?args[i]:text+" "+args[i];
        }
        if(subject!=null||!text.isEmpty()||!files.isEmpty()){
            Intent share=new Intent(files.size()>1?Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND);
            share.setType(files.isEmpty()?"text/plain":"*/*");
            if(subject!=null) share.putExtra(Intent.EXTRA_SUBJECT,subject);
            if(!text.isEmpty()) share.putExtra(Intent.EXTRA_TEXT,text);
            if(files.size()==1) share.putExtra(Intent.EXTRA_STREAM,files.get(0));
            if(files.size()>1) share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,files);
            ShareActivity a=Robolectric.buildActivity(ShareActivity.class,share).setup().get();
            printToasts();
            for(int i=0;i<3000&&!a.isFinishing();i++){
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                printToasts();
            }
            // ShareActivity opens Notas after saving files; after a text, Notas is opened again.
            // Either way it comes to the front as the platform brings it: paused, then resumed.
            Intent next=shadowOf(app).getNextStartedActivity();
            main.pause();
            if(next!=null) main.newIntent(next);
            main.resume();
        }
        System.out.println("--- Notas ---");
        for(int i=0;i<main.get().list.getChildCount();i++)
            System.out.println(((TextView)main.get().list.getChildAt(i)).getText());
    }
}
