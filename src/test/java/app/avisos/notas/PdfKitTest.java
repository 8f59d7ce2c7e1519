/*
 * Checks PdfKit under Robolectric on a PDF built in memory with PDFBox and passed as Base64. open
 * returns the page count or -1. page renders one page at a given pixel width as Base64 JPEG, or
 * returns an empty string when it cannot. close ends the document.
 */
package app.avisos.notas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfKitTest {

    // Two pages: 200x100 points with its left half black, and 100x300 points left blank.
    String pdf() throws Exception{
        try(PDDocument doc=new PDDocument();ByteArrayOutputStream out=new ByteArrayOutputStream()){
            PDPage wide=new PDPage(new PDRectangle(200,100));
            doc.addPage(wide);
            doc.addPage(new PDPage(new PDRectangle(100,300)));
            try(PDPageContentStream s=new PDPageContentStream(doc,wide)){
                // PDF coordinates start at the bottom left, so this 100x100 square in the default
                // black fill covers the left half of the 200-point-wide page.
                s.addRect(0,0,100,100);
                s.fill();
            }
            doc.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    BufferedImage jpeg(String b64) throws Exception{
        byte[] b=Base64.getDecoder().decode(b64);
        // Each rendered page must be JPEG, whose data starts with the bytes FF D8.
        assertEquals(0xFFD8,((b[0]&0xff)<<8)|(b[1]&0xff));
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    @Test
    public void pagesRenderAsJpegAtTheGivenWidth() throws Exception{
        assertEquals(2,PdfKit.open(pdf()));
        BufferedImage wide=jpeg(PdfKit.page(0,400));
        // At 400 pixels the 200x100 page scales by 2, giving height 100*2=200; the tall page at
        // 100 pixels keeps scale 1 and height 300.
        assertEquals(400,wide.getWidth());
        assertEquals(200,wide.getHeight());
        // Only the blue byte is compared, and the limits 40 and 215 leave room for JPEG noise
        // around pure black and white.
        assertTrue((wide.getRGB(50,100)&0xff)<40);
        assertTrue((wide.getRGB(350,100)&0xff)>215);
        BufferedImage tall=jpeg(PdfKit.page(1,100));
        assertEquals(300,tall.getHeight());
        PdfKit.close();
    }

    @Test
    public void badInputGivesNothing() throws Exception{
        assertEquals(2,PdfKit.open(pdf()));
        assertEquals("",PdfKit.page(2,100));
        assertEquals("",PdfKit.page(-1,100));
        // A bitmap too large to make fails, and the page it opened must not stay open.
        assertEquals("",PdfKit.page(0,100000));
        // A width of 100000 asks for a 100000x50000 bitmap of page 0; this small render of the
        // same page must still succeed afterwards.
        assertTrue(PdfKit.page(0,100).length()>0);
        PdfKit.close();
        // After close, and after an open that failed, no document is left to render from.
        assertEquals("",PdfKit.page(0,100));
        assertEquals(-1,PdfKit.open(Base64.getEncoder().encodeToString("no es un PDF".getBytes())));
        assertEquals("",PdfKit.page(0,100));
    }
}
