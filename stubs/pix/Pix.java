/**
 * Stand-in do cliente Pix do banco (pix.jar), que PixPagamentos e IniciadorProcessoPix rodam como
 * "java -jar pix.jar <de> <até> <codigo> [<matricula>]": não consulta banco nenhum, só escreve na saída
 * (o pixws.log de quem o chama) o que lhe pediram. O start.sh ao lado o compila em Programs/pix.jar.
 */
public class Pix {
	public static void main(String[] args) {
		System.out.println("pix.jar " + String.join(" ", args));
	}
}
