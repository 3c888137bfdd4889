package service;

/** SKELETON: to be written (issue 5). */
public class ThreeByFourService {

	public void processar(String mensagem) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
