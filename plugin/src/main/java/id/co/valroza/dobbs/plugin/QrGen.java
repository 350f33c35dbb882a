package id.co.valroza.dobbs.plugin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service: answers the QR code of the "text" parameter as a PNG image. The drawing is in
 * drawQr so other plugins (QRPatientRegistion) can use it.
 */
public class QrGen extends DefaultApplicationPlugin implements PluginWebSupport {

    public static String pluginName = "DOBBS - QR Generator";
    public static final int QR_SIZE = 300;

    @Override
    public Object execute(Map map) {
        return null;
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String getLabel() {
        return pluginName;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        JSONObject mainObj = new JSONObject();

        try {
            if (!workflowUserManager.isCurrentUserAnonymous()) {
                if (request.getParameterMap().containsKey("text")) {
                    writePng(drawQr(request.getParameter("text"), QR_SIZE), response);
                } else {
                    mainObj.put("status", false);
                    mainObj.put("message", "missing parameter required");
                    mainObj.write(response.getWriter());
                }
            } else {
                mainObj.put("status", false);
                mainObj.put("message", "you must login first.");
                mainObj.write(response.getWriter());
            }
        } catch (JSONException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        } catch (WriterException | IllegalArgumentException ex) {
            // zxing refuses empty text and text too long for a QR code.
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
    }

    /**
     * Draws the QR code of the text as a black on white image of size x size pixels, quiet zone
     * included. The text is encoded as UTF-8.
     */
    public static BufferedImage drawQr(String text, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);

        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }

    /**
     * Answers the image as image/png.
     */
    public static void writePng(BufferedImage image, HttpServletResponse response) throws IOException {
        response.setContentType("image/png");
        ImageIO.write(image, "png", response.getOutputStream());
    }

}
