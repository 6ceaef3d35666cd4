/*
 * Runs the PDFReport jobs on the sample report and checks two things: which PDF files each job
 * leaves in RunReports, and what text they hold. cleanRun resets the settings and deletes earlier
 * PDFs before every test, so writtenPdfs sees only the current job's output. The pages and text
 * helpers extract page text with iText for the content checks. hasImage scans page resources for
 * an embedded picture. All paths are relative, so the working directory must contain the
 * RunReports folder.
 */
package automation.library.reporting;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Runs the jobs on the sample report of example/RunReports, from the test output folder. */
public class PDFReportTest {
	/**
	 * listFiles returns null when RunReports is absent from the working directory, so cleanRun
	 * needs that folder to exist.
	 */
	private static final String REPORT = "RunReports/ExtentHtml_20261211_103000.html";
	/**
	 * These are the exact file names the jobs are expected to write, with the outcome as the first
	 * part of each name.
	 */
	private static final String SCENARIO_PASS = "E_Pass_20261211_103000_LOGIN-1.pdf";
	private static final String SCENARIO_FAIL = "E_Fail_20261211_103000_Checkout.pdf";
	private static final String SCENARIO_SKIP = "E_Skip_20261211_103000_Sce1.pdf";
	private static final String EXAMPLE_PASS_1 = "E_Pass_20261211_103000_ORD-7_Ex1.pdf";
	private static final String EXAMPLE_PASS_2 = "E_Pass_20261211_103000_ORD-7_Ex2.pdf";
	private static final String EXAMPLE_FAIL = "E_Fail_20261211_103000_ORD-7_Ex1.pdf";
	/**
	 * This message is longer than 95 characters, so the failing scenario's PDF is expected to show
	 * it broken across two lines.
	 */
	private static final String LONG_LOG = "Payment gateway answered 502 Bad Gateway after three retries of thirty seconds each, giving up now";

	@BeforeMethod
	public void cleanRun() {
		// The value is set in lower case, but the PDFs are expected to show it upper-cased as
		// Environment QA.
		System.setProperty("cukes.env", "qa");
		// Both settings are cleared before each test so the outline-per-example test sees them
		// unset and can check that their header rows are left out.
		System.clearProperty("GitTag");
		System.clearProperty("TMSIssueId");
		// Deleting earlier PDFs lets each test compare the written set exactly rather than by
		// containment.
		for (File pdf : new File("RunReports").listFiles((dir, name) -> name.endsWith(".pdf"))) {
			pdf.delete();
		}
	}

	@Test
	public void bddScenarioPDFReportWritesOnePdfPerScenario() throws IOException {
		System.setProperty("TMSIssueId", "T-42");
		System.setProperty("GitTag", "v1.2");
		PDFReport.bddScenarioPDFReport(REPORT);
		assertEquals(writtenPdfs(), Set.of(SCENARIO_PASS, SCENARIO_FAIL, SCENARIO_SKIP));

		String pass = text(SCENARIO_PASS);
		for (String expected : new String[] { "TMS Issue ID: T-42", "Cucumber Scenario : LOGIN-1", "Environment QA",
				"Build Tag V1.2", "Date 2026-12-11_103000", "Duration 0h 0m 12s", "Linux", "Chrome",
				"Feature : Login", "Scenario : Successful login", "\"user\": \"jane\"",
				"\"token\": \"abc123\"", "7 Jane Doe" }) {
			assertTrue(pass.contains(expected), expected + " in\n" + pass);
		}
		// The names of the status icons in the HTML must not leak into the PDF text.
		assertFalse(pass.contains("check_circle"));
		assertTrue(hasImage(SCENARIO_PASS), "screenshot embedded");

		String fail = text(SCENARIO_FAIL);
		// The expected text is the first 95 characters with trailing space trimmed, then a
		// newline, then the remainder. This checks that the log line wraps at 95.
		assertTrue(fail.contains(LONG_LOG.substring(0, 95).trim() + "\n" + LONG_LOG.substring(95)), fail);
		assertTrue(fail.contains("AssertionError: expected status 200 but was 502"), fail);
		// Like check_circle on the passing scenario, the failing and skipped icon names must also
		// be absent.
		assertFalse(fail.contains("cancel"));

		String skip = text(SCENARIO_SKIP);
		assertTrue(skip.contains("Scenario : Forgotten password"), skip);
		assertFalse(skip.contains("redo"));
	}

	@Test
	public void bddscenarioOutLinePDFReport2WritesOnePdfPerExample() throws IOException {
		PDFReport.bddscenarioOutLinePDFReport2(REPORT);
		assertEquals(writtenPdfs(), Set.of(EXAMPLE_PASS_1, EXAMPLE_PASS_2, EXAMPLE_FAIL));

		String first = text(EXAMPLE_PASS_1);
		assertTrue(first.contains("Feature : Orders"), first);
		assertTrue(first.contains("Order an item"), first);
		assertTrue(first.contains("Scenario : Order pen"), first);
		assertTrue(text(EXAMPLE_PASS_2).contains("Scenario : Order book"));
		assertTrue(text(EXAMPLE_FAIL).contains("Out of stock: lamp"));
		// unset settings leave their header rows out
		assertFalse(first.contains("TMS Issue ID"));
		assertFalse(first.contains("Build Tag"));
	}

	@Test
	public void scenarioPDFReportWritesScenarioAndExamplePdfs() throws IOException {
		PDFReport.scenarioPDFReport(REPORT);
		assertEquals(writtenPdfs(), Set.of(SCENARIO_PASS, SCENARIO_FAIL, SCENARIO_SKIP, EXAMPLE_PASS_1,
				EXAMPLE_PASS_2, EXAMPLE_FAIL));
	}

	@Test
	public void bddscenarioOutLinePDFReportGroupsExamplesAndEndsWithOutlineStatus() throws IOException {
		System.setProperty("TMSIssueId", "T-42");
		PDFReport.bddscenarioOutLinePDFReport(REPORT);
		assertEquals(writtenPdfs(), Set.of("E_Fail_20261211_103000_Sample1.pdf"));

		List<String> pages = pages("E_Fail_20261211_103000_Sample1.pdf");
		String all = String.join("\n", pages);
		// The ID label differs from the scenario job's TMS Issue ID, because this job words its
		// header differently.
		for (String expected : new String[] { "Zephyr Id: T-42", "Cucumber Scenario : ORD-7", "Environment QA",
				"Date 2026-12-11_103000", "Scenario : Order pen", "Scenario : Order book", "Scenario : Order lamp",
				"Out of stock: lamp" }) {
			assertTrue(all.contains(expected), expected + " in\n" + all);
		}
		// The final page holds only the outline's overall status. It is Fail because one of the
		// three examples failed.
		assertEquals(pages.get(pages.size() - 1).trim(), "Scenario Outline Status\nFail");
	}

	@Test
	public void generatePDfReportSummarisesTheWholeRun() throws IOException {
		PDFReport.generatePDfReport(REPORT);
		assertEquals(writtenPdfs(), Set.of("ExtentHtml_20261211_103000.pdf"));

		String summary = text("ExtentHtml_20261211_103000.pdf");
		for (String expected : new String[] { "Environment QA", "Time Taken 0h 1m 30s", "Features Scenarios Steps",
				"1 feature(s) passed 1 scenario(s) passed 7 step(s) passed", "Scenario : Successful login",
				"Scenario : Pay by card", "Scenario : Forgotten password", "Feature : Orders", "Scenario Outline: Order an item",
				"Scenario : Order pen", "Scenario : Order book", "Scenario : Order lamp" }) {
			assertTrue(summary.contains(expected), expected + " in\n" + summary);
		}
	}

	private static Set<String> writtenPdfs() {
		// A TreeSet compares equal to Set.of by content, so the order in which File.list returns
		// names does not matter.
		return new TreeSet<>(Arrays.asList(new File("RunReports").list((dir, name) -> name.endsWith(".pdf"))));
	}

	private static List<String> pages(String pdfName) throws IOException {
		List<String> pages = new ArrayList<>();
		try (PdfDocument pdf = new PdfDocument(new PdfReader("RunReports/" + pdfName))) {
			for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
				// Text extraction can leave spaces before line ends; removing them lets the
				// expected multi-line strings match.
				pages.add(PdfTextExtractor.getTextFromPage(pdf.getPage(i)).replaceAll(" +\n", "\n"));
			}
		}
		return pages;
	}

	private static String text(String pdfName) throws IOException {
		// Pages are joined with a newline, so a phrase split across a page break will not match as
		// one line.
		return String.join("\n", pages(pdfName));
	}

	private static boolean hasImage(String pdfName) throws IOException {
		try (PdfDocument pdf = new PdfDocument(new PdfReader("RunReports/" + pdfName))) {
			for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
				// getResource returns null for a page without XObjects, hence the check below.
				PdfDictionary xObjects = pdf.getPage(i).getResources().getResource(PdfName.XObject);
				if (xObjects != null) {
					for (PdfName name : xObjects.keySet()) {
						// Only XObjects whose Subtype is Image count, so form XObjects are
						// skipped.
						if (PdfName.Image.equals(xObjects.getAsStream(name).getAsName(PdfName.Subtype))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
