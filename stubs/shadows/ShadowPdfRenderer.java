/*
 * Stand-in for Android's PdfRenderer under Robolectric, which lacks its native part. It is a
 * Robolectric shadow, registered for every run in robolectric.properties, that hands the work to
 * PDFBox: opening the document, the page count, page sizes in points, and drawing a page into a
 * Bitmap. Only the members that PdfKit calls are here.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject private PdfRenderer real;
    private PDDocument doc;
    private boolean pageOpen;

    // The descriptor stays the caller's, so its stream is read but not closed.
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException{
        doc=Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount(){
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index){
        if(pageOpen) throw new IllegalStateException("Current page not closed");
        if(index<0||index>=getPageCount()) throw new IllegalArgumentException("Invalid page index");
        pageOpen=true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class,real),ClassParameter.from(int.class,index));
    }

    @Implementation
    protected void close() throws IOException{
        doc.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer,int index){
            this.renderer=Shadow.extract(renderer);
            this.index=index;
        }

        private PDRectangle box(){
            return renderer.doc.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth(){
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight(){
            return Math.round(box().getHeight());
        }

        // With no clip and no transform, the page is scaled to fill the whole bitmap and drawn
        // over what the bitmap already holds: what the page leaves unpainted stays as it was.
        @Implementation
        protected void render(Bitmap dest,Rect clip,Matrix transform,int mode) throws IOException{
            int w=dest.getWidth(),h=dest.getHeight();
            int[] px=new int[w*h];
            dest.getPixels(px,0,w,0,0,w,h);
            BufferedImage image=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0,0,w,h,px,0,w);
            BufferedImage page=new PDFRenderer(renderer.doc).renderImage(index,w/box().getWidth(),ImageType.ARGB);
            Graphics2D g=image.createGraphics();
            g.drawImage(page,0,0,w,h,null);
            g.dispose();
            image.getRGB(0,0,w,h,px,0,w);
            dest.setPixels(px,0,w,0,0,w,h);
        }

        // As on Android, only one page of a document may be open at a time.
        @Implementation
        protected void close(){
            renderer.pageOpen=false;
        }
    }
}
