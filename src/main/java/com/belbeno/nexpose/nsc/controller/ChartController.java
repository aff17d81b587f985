package com.belbeno.nexpose.nsc.controller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ChartController provides chart services.
 */
@PrivateAPI
public class ChartController extends BaseController
{
    @RequestMapping(value = "/chart/image", method = RequestMethod.POST)
    @ResponseBody
    /**
     * Returns a base64 encoded image to the response.
     * @param imageData A base 64 encoded image with the web UI expected header data string.
     *                  For example: data:image/png;base64,ABCD...
     * @return A base64 encoded image to the response.
     */
    public String getChartImage(@RequestParam("imageData") String imageData) throws IOException
    {
        final String dataHeader = "data:image/png;base64,";
        // Form decoding turns '+' in base64 into spaces, so they are restored before decoding.
        byte[] decodedImage = Base64.decodeBase64(String.valueOf(imageData)
                .replace(dataHeader, "").replace(' ', '+').getBytes());
        // Decoding and re-encoding yields a freshly written PNG. ImageIO.read returns null for
        // unreadable data, and ImageIO.write then throws IllegalArgumentException.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(decodedImage));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // Returned without the data header that the input carried.
        return Base64.encodeBase64String(out.toByteArray());
    }
}
