/* Stand-in for the Velmera ad SDK (outside code, an ad service): how a request body is encoded
 * and an answer decoded. PLAIN is the plain JSON codec. */
package com.velmera;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface RequestCodec {
    RequestCodec PLAIN = new RequestCodec() {
        @Override
        public Map<String, String> getHeader() {
            return Map.of("Content-Type", "application/json; charset=utf-8");
        }

        @Override
        public byte[] onEncryption(String body) {
            return body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String onDecryption(String body) {
            return body;
        }
    };

    Map<String, String> getHeader();

    byte[] onEncryption(String body);

    String onDecryption(String body);
}
