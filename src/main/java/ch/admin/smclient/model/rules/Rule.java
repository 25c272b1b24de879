package ch.admin.smclient.model.rules;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Where messages of a use case go and what is generated for them. A rule without criteria is the
 * default rule of its use case.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Rule {

	private String useCase;

	private Criteria criteria;

	private String destinationFolder;

	@XmlElement(name = "PDFGeneration")
	private Generation pdfGeneration;

	@XmlElement(name = "CSVGeneration")
	private Generation csvGeneration;

	public String getUseCase() {
		return useCase;
	}

	/**
	 * The use case read from the useCase text; null when the text names none.
	 */
	public Usecase getUsecase() {
		return Usecase.valueOfXml(useCase);
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public String getDestinationFolder() {
		return destinationFolder;
	}

	public Generation getPDFGeneration() {
		return pdfGeneration;
	}

	public Generation getCSVGeneration() {
		return csvGeneration;
	}

	@Override
	public String toString() {
		return "Rule[useCase=" + useCase + ", criteria=" + criteria + ", destinationFolder=" + destinationFolder + "]";
	}
}
