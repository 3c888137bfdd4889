package alvevio;

import java.nio.charset.StandardCharsets;

/** CRC16 do payload Pix (CCITT, polinômio 0x1021, início 0xFFFF), em quatro dígitos hexadecimais. */
public class GeradorCRC16Caixa {

	public static String gerarCrc16(String payload) {
		int crc = 0xFFFF;
		for (byte b : payload.getBytes(StandardCharsets.UTF_8)) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return String.format("%04X", crc & 0xFFFF);
	}
}
