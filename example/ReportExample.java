import automation.library.reporting.PDFReport;

/** Turns an ExtentReports run report (the sample when no path is given) into PDF evidence beside it. */
public class ReportExample {
	public static void main(String[] args) throws Exception {
		String report = args.length > 0 ? args[0] : "RunReports/ExtentHtml_20261211_103000.html";
		PDFReport.scenarioPDFReport(report);
		PDFReport.bddscenarioOutLinePDFReport(report);
		PDFReport.generatePDfReport(report);
	}
}
