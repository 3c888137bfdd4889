/*
 * Splits one PDF into files of a fixed page count and names each file after a number tied to its
 * pages. A control file gives the input PDF, the output prefix, the pages per file and a model
 * name; the model decides whether names come from the matrícula column of a semicolon-separated
 * TXT beside the PDF, from text on each chunk's first page, or neither. Names are used in chunk
 * order, and when they run out a name built from the input file and page number is used. On
 * success a dialog shows the count and the JVM exits.
 */
package itext;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Split {
	private static final Pattern SEPARADOR_CAMPOS = Pattern.compile(Pattern.quote("},{"));
	private static final Logger logger = LoggerFactory.getLogger(Split.class);
	public void separar( String FILENAME ) {
		String [] campos =  null; 
		FileInputStream file = null;
		int posicaoMatricula = 0;
		String arquivoMala = null; 
		String inFile = null; 
		// Used as a plain prefix, so it must end with a separator: C:\saida\ plus Ficha_123.pdf.
		String destinoArquivo = "\\"; 
		int iQtdPage = 0; 
		String modeloSplit = null;

		try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(FILENAME),StandardCharsets.ISO_8859_1 ))) {
			String linha;
			// Each line overwrites the settings, so the last line read is the one used; a line
			// whose page count doesn't parse still sets the paths but keeps the previous count and
			// model.
			while ((linha = reader.readLine()) != null){
				try{
					campos = SEPARADOR_CAMPOS.split(linha, -1);
					arquivoMala = campos[0];
					inFile = campos[0];
					destinoArquivo = campos[1];
					iQtdPage = Integer.parseInt(campos[2]);
					modeloSplit = campos [3];
				}catch ( ArrayIndexOutOfBoundsException | NumberFormatException  exception ){
					logger.error("Erro durante a operação: ",  exception );
				}	

			} 
		}catch(IOException ex){
			logger.error("Erro: ",  ex );
		}

		// With no pages per file there is nothing to split.
		if (iQtdPage < 1) {
			logger.error("Quantidade de páginas por arquivo inválida: {}", iQtdPage);
			return;
		}

		PdfReader reader = null;

		try {
			reader = new PdfReader(inFile);
			int n  = reader.getNumberOfPages();

			System.out.println("Versão 2023.002 18/09/2023" );
			System.out.println("Split..: " + modeloSplit + " Qtd:" + iQtdPage);
			System.out.println("Lendo..: " + inFile);
			System.out.println("Páginas: " + n);
			System.out.println("Destino: " + destinoArquivo);

			ArrayList<String> listaMatriculas = new ArrayList<String>();
			int i;

			// Carrega todas as matriculas para ser o nome para cada PDF
			try{

				// Contratos ou Aditivo Carrega lista de Matriculas no TXT
				if ("Contrato".equals( modeloSplit ) || "Aditivo".equals( modeloSplit ) ) {
					// Replaces every lowercase "pdf" in the path, so C:\mala\contrato.pdf reads
					// C:\mala\contrato.txt; the match is case-sensitive.
					arquivoMala = arquivoMala.replace("pdf", "txt"); 
					System.out.println("Modelo:"+modeloSplit );
					file = new FileInputStream(arquivoMala);
					try ( Scanner arq = new Scanner(file,  "ISO-8859-1")) {
						int j = 0;
						while (arq.hasNextLine()) {
							j++;						
							String linhaJ = arq.nextLine();
							String [] coluna = linhaJ.split(";");

							// The first line is the header; achar returns the column of
							// Aluno.Matricula, or -1.
							if ( j == 1 ) {
								posicaoMatricula = achar(coluna,"Aluno.Matricula");
								continue;
							}


							// Data lines are taken in order, and the r-th output file gets the
							// r-th entry. A line without the column (or a header without
							// "Aluno.Matricula") gives no entry.
							if (posicaoMatricula >= 0 && posicaoMatricula < coluna.length)
								listaMatriculas.add(coluna[posicaoMatricula]);
						}								
					}

				}

				// Carrega lista de Matriculas no PDF
				try{
					// Contrato and Aditivo are not listed here, so their names come only from the
					// TXT.
					if ("Ficha".equals( modeloSplit )  
						|| "matricula".equals( modeloSplit ) 
						|| "matr".equals( modeloSplit ) 
						|| "RA050".equals( modeloSplit ) 
						|| "PRFS12".equals( modeloSplit ) 
						|| "RF010".equals( modeloSplit ) 
						|| "RF040".equals( modeloSplit ) 
						|| "RF239".equals( modeloSplit ) 
						|| "Boleto".equals( modeloSplit ) 
						|| "Dae".equals( modeloSplit ) 
						|| "Boletim".equals( modeloSplit ) 
						) {

						System.out.println("Modelo:"+modeloSplit );

						// Only the first page of each output file names it.
						for(int page = 1; page <= reader.getNumberOfPages(); page += iQtdPage) {

							// Stepping by iQtdPage reads pages 1, 4, 7 and so on with 3 pages per
							// file.
							String pageMatricula = PdfTextExtractor.getTextFromPage(reader, page);
							String procurada = ""; 
							if ("Ficha".equals( modeloSplit )
									||"matricula".equals( modeloSplit )   
									||"PRFS12".equals( modeloSplit )   
									||"Boleto".equals( modeloSplit )
									||"RF010".equals( modeloSplit )
									||"RF040".equals( modeloSplit )
									||"RF239".equals( modeloSplit )
									||"Boletim".equals( modeloSplit )
									) 
								procurada = "Matrícula:";
							else 
								procurada = "Matr:";


							int pos = 0; 
							String matricula = "";

							// Boleto takes everything between the label and "[FIM]".
							if ( "Boleto".equals( modeloSplit ) ) {
								pos = pageMatricula.indexOf(procurada) + procurada.length();

								int iFim =  pageMatricula.indexOf("[FIM]");
								matricula = pageMatricula.substring(pos, iFim);
							}else if ("Dae".equals( modeloSplit )) {
								// Dae uses fixed offsets: the date is 10 characters starting 28
								// before the end of "11 - I" (22 before its start), without
								// newlines and slashes, and the number is 8 characters starting 11
								// after the end of "8 - JUROS"; the name is number followed by
								// date.
								procurada = "11 - I";
								pos = pageMatricula.indexOf( procurada ) + procurada.length();
								pos = pos -28; 
								String sData =  pageMatricula.substring(pos, pos+10);
								sData = sData.replace("\n", "");
								sData = sData.replace("/", "");
								
								procurada = "8 - JUROS";
								pos = pageMatricula.indexOf( procurada ) + procurada.length();
								pos =pos +11;
								matricula = pageMatricula.substring(pos, pos+8);
								
								matricula = matricula + sData;
							}else {
								// Other models take the 8 characters right after the label.
								pos = pageMatricula.indexOf(procurada) + procurada.length();
								matricula = pageMatricula.substring(pos, pos+8);
							}
							

							// Only digits are kept; a result with none adds no entry.
							matricula = somenteDigitos(matricula);
							if (!matricula.isEmpty()) {
								System.out.println("Lendo:" + matricula);
								listaMatriculas.add(matricula);
							}
						}					
					} 
				}catch(Exception ex ){
					// Any exception, such as a substring index out of range, ends extraction for
					// all remaining pages, keeping the names already found.
					System.out.println(ex);
				}



				// i counts pages already written and r the names taken; r++ runs before get is
				// called, so r grows even when get throws, and ends equal to the number of files
				// for any model with a naming branch below.
				i = 0;	
				int r = 0;
				while (i < n) {
					String outFile = "";
					
					try{


						// Ficha e RA050
						if ( "Ficha".equals( modeloSplit )	|| "RA050".equals( modeloSplit ) ) {
							// RA050 is renamed Ficha here, so its files are named Ficha_ and the
							// later checks see Ficha.
							modeloSplit = "Ficha";
							outFile = destinoArquivo + modeloSplit + "_"  + listaMatriculas.get(r++) + ".pdf";
						}

						// "Contratos ou Aditivo"
						if ("Contrato".equals( modeloSplit ) || "Aditivo".equals( modeloSplit ) ) {
							outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) + ".pdf";
						}
						if ("RF010".equals( modeloSplit ) || "Dae".equals( modeloSplit ) || "matricula".equals( modeloSplit ) || "matr".equals( modeloSplit ) ) {
							outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) + ".pdf";
						}

						if ("RF040".equals( modeloSplit ) ) {
							outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) + ".pdf";
						}

						if ("RF239".equals( modeloSplit ) ) {
							outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) + ".pdf";
						}

						if ("PRFS12".equals( modeloSplit ) ) {
							outFile = destinoArquivo + modeloSplit + "_" + listaMatriculas.get(r++) + ".pdf";
						}
						if ("Boletim".equals( modeloSplit ) ) {
							// Boletim has no underscore before the number, and Boleto below uses
							// the number alone.
							outFile = destinoArquivo + modeloSplit + listaMatriculas.get(r++) + ".pdf";
						}
						// boletos 
						if ("Boleto".equals( modeloSplit ) ) {
							outFile = destinoArquivo  + listaMatriculas.get(r++) + ".pdf";
						}

					}catch (IndexOutOfBoundsException ex2 ) {
						// When the names run out, the file is named from the input file name
						// (without folder and ".pdf" in any case) and the 1-based number of its
						// first page. With 2 pages per file, "mala.pdf" gives "mala-003.pdf" for
						// the second file.
						outFile = destinoArquivo+new File(inFile).getName().replaceAll("(?i)\\.pdf$", "")+"-"+String.format("%03d", i+1)+".pdf";
					}

					System.out.println("Gravando:" + outFile );

					// Every output document starts with the size and rotation of input page 1.
					Document document = new Document(reader.getPageSizeWithRotation(1));
					PdfCopy writer = new PdfCopy(document,new FileOutputStream(outFile));
					document.open();
					int p = 0;
					// The last file takes the pages that are left.
					while (p < iQtdPage && i < n){
						// Pages are 1-based, so i is raised before import; with 7 pages and 3 per
						// file the files get pages 1-3, 4-6 and 7.
						p++;
						i++;
						PdfImportedPage page = writer.getImportedPage(reader, i);
						writer.addPage(page);
					}
					document.close();
					writer.close();

				}
				// Closed and nulled here because System.exit below skips the finally block.
				reader.close();
				reader = null;
				JOptionPane.showMessageDialog(null, r +" PDFs gerados com sucesso.");
				System.exit(0);

			}catch(FileNotFoundException ex ){
				JOptionPane.showMessageDialog(null, "Arquivo de Mala-direta(TXT) não encontrado.\r\n" + ex);		
			}

		} catch (IOException e) {
			logger.error("Erro durante a operação: ", e );
		} catch (DocumentException e) {
			logger.error("Erro durante a operação: ", e );
		} finally {
			if (reader != null)
				reader.close();
		}
	}



	/**
	 * Exact, case-sensitive match; the first matching index wins.
	 */
	public static int achar(String[] array, String objetivo) {
	    for (int i = 0; i < array.length; i++) {
	        if (array[i].equals(objetivo)) {
	            return i; // Retorna o índice assim que encontra
	        }
	    }
	    return -1; // Retorna -1 se não encontrar
	}


	/**
	 * Keeps characters Character.isDigit accepts, Unicode digits included: "12.345-6\n" gives
	 * "123456".
	 */
	public static String somenteDigitos( String texto) {
		StringBuilder sb = new StringBuilder();
		char [] caracteres = texto.toCharArray() ;
		for (Character caracter :  caracteres) {
			if (Character.isDigit(caracter)) {
				sb.append(caracter);
			}
		}
		return sb.toString();
	}

}
