package com.lorsavia.android.SoundAndPicture.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * Repairs text whose UTF-8 bytes were read as ISO-8859-1, such as "CafÃ©" for "Café". Text
     * that is not such a misreading is returned as it is.
     */
    public static String fixCharEncoding(String text) {
        if (text == null || !StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
            return text;
        }
        try {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return text;
        }
    }
}
