/*
 * Merges two PDFs into one: a control file supplies the two input paths and the output path, and
 * PdfCopy appends every page of the first input, then every page of the second, to the output.
 * Readers that were opened are closed in the finally block whatever happens.
 */
package itext;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergePDFs {

	/**
	 * Fields are separated by the literal "},{"; limit -1 keeps trailing empty fields, so
	 * "a.pdf},{b.pdf},{out.pdf" gives three fields.
	 */
	private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
	private static final Logger logger = LoggerFactory.getLogger(MergePDFs.class);

	public void agrupar( String FILENAME ) {
		String [] campos =  null; 
		String input1 =  null; 
		String input2 =  null; 
		String output =  null; 

		try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1 ))) {
			String linha;
			// Each line overwrites the three paths, so only the values left by the last line are
			// merged; one call makes one output.
			while ((linha = reader.readLine()) != null){
				try{
					campos = SEPARADOR_CAMPOS.split(linha, -1);
					input1 = campos[0];
					input2 = campos[1];
					output = campos[2];
				}catch ( ArrayIndexOutOfBoundsException | NumberFormatException  exception ){
					logger.error("Erro durante a operação: ",  exception );
				}	
			} 
		}catch(IOException ex){
			logger.error("Erro: ",  ex );
		}

		PdfReader reader1 = null;
		PdfReader reader2 = null;


		try {
			Document document = new Document();
			PdfCopy copy = new PdfCopy(document, new FileOutputStream(output));
			// The document must be open before pages are added; closing it at the end finishes and
			// writes the output file.
			document.open();

			reader1 = new PdfReader(input1);
			copy.addDocument(reader1);

			reader2 = new PdfReader(input2);
			copy.addDocument(reader2);

			document.close();

			System.out.println("Merge  1 PDF: " + input1);
			System.out.println("Merge  2 PDF: " + input2);
			System.out.println("Output 3 PDF: " + output);

		} catch (IOException e) {
			logger.error("Erro durante a operação: ", e );
		} catch (DocumentException e) {
			logger.error("Erro durante a operação: ", e );
		} finally {
			if (reader1 != null) {
				reader1.close();
			}
			if (reader2 != null) {
				reader2.close();
			}
		}
	}

}
