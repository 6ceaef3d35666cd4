/*
 * Converts an HTML test-run report into PDF files, reading the HTML with jsoup and writing
 * landscape A4 pages with iText. bddScenarioPDFReport and bddscenarioOutLinePDFReport2 write one
 * PDF per scenario or per outline example. bddscenarioOutLinePDFReport merges outline examples
 * that share a file name into one document, and generatePDfReport writes the whole run into a
 * single PDF. Every method first maps each "linked" element's test-id to a feature name, then
 * walks the scenario elements, building header, detail and step tables through shared helpers.
 * Output paths come from the input path by replacing ".html" with a suffix and "ExtentHtml" with a
 * status prefix. Each iText document writes its file only when it is closed, so close must follow
 * the last add.
 */
package automation.library.reporting;

import automation.library.common.Property;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.AreaBreakType;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.testng.annotations.Test;

public class PDFReport {
	/**
	 * Shown as the executor instead of the OS account name when that account is "root".
	 */
	private static final String serviceUserName = "Pipeline Execution";
	/**
	 * Records the path of each PDF as generation starts.
	 */
	protected static Logger log = LogManager.getLogger(PDFReport.class);

	/**
	 * TestNG entry that runs both per-scenario generators on one fixed local report file, so it
	 * only succeeds on a machine where that file exists.
	 */
	@Test
	public void temp() throws IOException {
		String report = "C:\\Users\\jane.doe\\Documents\\git\\project\\test-automation-libs\\library-reporting\\RunReports\\";
		String rep = "ExtentHtmlIOS.html";
		bddScenarioPDFReport(report + rep);
		bddscenarioOutLinePDFReport2(report + rep);
	}
	
	/**
	 * Runs the plain-scenario pass, then the outline pass, and each parses the HTML file again; an
	 * IOException from the first pass stops the second from running.
	 */
	public static void scenarioPDFReport(String reportname) throws IOException {
		bddScenarioPDFReport(reportname);
		bddscenarioOutLinePDFReport2(reportname);
	}
	/**
	 * Writes one PDF per "scenario node" element: a cover page with the run details and the tech
	 * stack, then a page with the feature and scenario details followed by a two-column step
	 * table.
	 */
	public static void bddScenarioPDFReport(String reportname) throws IOException {
		// Reads the report file with an explicit ISO-8859-1 charset rather than guessing the
		// encoding from the content.
		Document htmlFile = Jsoup.parse(new File(reportname), "ISO-8859-1");

		// Find number of Features
		Elements eF = htmlFile.getElementsByClass("linked");
		// Feature names are keyed by test-id; a repeated test-id overwrites the earlier name, and
		// the detail table looks up the scenario's own test-id here.
		Map<String, String> testID_FeatureName = new LinkedHashMap<String, String>();
		for (Element e : eF) {
			String test_id = e.attr("test-id");
			// Keeps only the text before the first dot, so "Login.feature" gives "Login"; text
			// with no dot is kept whole.
			String featureName = e.text().trim().split("\\.")[0];
			testID_FeatureName.put(test_id, featureName);
		}

		// Find number of Scenarios
		Elements eScenarios = htmlFile.getElementsByClass("scenario node");
		// Numbers only the scenarios that have neither a CucumberScenario tag nor a pdfReport
		// suffix, so the third unnamed scenario in the file gets _Sce3 whatever named scenarios
		// came between.
		int seq = 1;
		for (Element eScenario : eScenarios) {
			// Find tags
			Elements eTags = eScenario.getElementsByClass("category label");
			Map<String, String> tags = new HashMap<>();
			ArrayList<String> tagList = new ArrayList<>();
			for (Element eTag : eTags) {
				String tag = eTag.text().trim();
				tagList.add(tag);
				// A tag such as "@Key:Val" stores Key → Val, because substring(1) drops the first
				// character. Only the text between the first and second colon becomes the value
				// ("@K:a:b" gives "a"). Tags without a colon appear only in tagList.
				String[] t = tag.split(":");
				if (t.length > 1) {
					tags.put(t[0].substring(1), t[1]);
				}
			}
			String sceStatus = eScenario.attr("status");
			// The prefix replaces every "ExtentHtml" in the whole path, including any directory
			// names, so the status shows in the file name only if the path contains that text.
			String pdfReportPrefix = getReportPrefix(sceStatus);
			String pdfReport;
			// With tag value T1 and a passing scenario, "ExtentHtmlRun.html" becomes
			// "E_PassRun_T1.pdf".
			if (tags.containsKey("CucumberScenario")) {
				pdfReport = reportname.replace(".html", "_" + tags.get("CucumberScenario") + ".pdf").replace("ExtentHtml",
						pdfReportPrefix);
			} else {
				// The suffix comes from the scenario's pdfReport element and is "" when that
				// element is absent.
				String pdfReportSuffix = getReportSuffix(eScenario);
				if(pdfReportSuffix.equalsIgnoreCase("")) {
					// An unnamed failing scenario gives "ExtentHtmlRun.html" →
					// "E_FailRun_Sce1.pdf", and the next unnamed one gets _Sce2.
					pdfReport = reportname.replace(".html", "_Sce" + seq + ".pdf").replace("ExtentHtml", pdfReportPrefix);
					seq++;
				}
				else {
					// The suffix is appended without a separator, so any underscore must already
					// be part of the suffix text.
					pdfReport = reportname.replace(".html", "" + pdfReportSuffix + ".pdf").replace("ExtentHtml",
							pdfReportPrefix);
				}
			}
			
			log.info("Generating PDF report: " + pdfReport);
			PdfFont font = PdfFontFactory.createFont("Helvetica");
			// Opening the writer creates or overwrites the file. This method does not check names
			// for duplicates, so two scenarios that resolve to the same name leave only the later
			// one's PDF.
			PdfWriter writer = new PdfWriter(pdfReport);
			PdfDocument pdf = new PdfDocument(writer);
			// Rotating A4 gives landscape pages, 842 points wide and 595 high.
			com.itextpdf.layout.Document document = new com.itextpdf.layout.Document(pdf, PageSize.A4.rotate());

			// Header Page
			document.add(new Paragraph("Test Execution Report").setFont(font).setFontSize(60.0f).setBold()
					.setTextAlignment(TextAlignment.CENTER));

			// The TMS line is printed only when the variable is set.
			String zephyrId = Property.getVariable("TMSIssueId");
			if (zephyrId != null) {
				document.add(new Paragraph("TMS Issue ID: " + zephyrId).setFont(font).setFontSize(40.0f).setBold()
						.setTextAlignment(TextAlignment.CENTER));
			}
			
			if (tags.containsKey("CucumberScenario")) {
				document.add(
						new Paragraph("Cucumber Scenario : " + tags.get("CucumberScenario")).setFont(font).setFontSize(25.0f).setBold()
								.setTextAlignment(TextAlignment.CENTER));
			}
			
			// Add header pages data
			document.add(getHeaderPageTable(eScenario, reportname, tagList, font));
			document.add(new Paragraph("\n"));
			document.add(getTechStackTable(eScenario, font));
			document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));

			document.add(getScenarioDetailTable(eScenario, testID_FeatureName, sceStatus, font));
			
			//Scenario detail Page

			Elements eSteps = eScenario.getElementsByTag("ul").get(0).getElementsByTag("li");
			// Relative widths of 50:1 give a wide text column and a narrow colour strip. Each step
			// adds its cells in pairs, and rows stay aligned only as long as every step adds an
			// even number of cells.
			Table table2 = new Table(new float[] { 50.0f, 1.0f });

			table2.setWidth(UnitValue.createPercentValue(100.0f));
			table2.setFixedLayout();
			
			for (Element eStep : eSteps) {
				String stepStatus = eStep.attr("status");
				// Only list items that carry a status attribute are treated as steps; the others
				// are passed over.
				if (!stepStatus.equalsIgnoreCase("")) {
					
					// Strips the icon word that Extent renders in front of the step name; see
					// replaceText.
					String stepText = replaceText(eStep.getElementsByClass("step-name").get(0).text().trim(), stepStatus);
					Paragraph para = new Paragraph().setFont(font);
					para.add(stepText);

					// Each log entry is handled by the first matching branch: request JSON,
					// response JSON, an embedded HTML table, or plain text.
					Elements stepLogs = eStep.getElementsByClass("node-step");
					for (Element stepLog : stepLogs) {
						
						Elements tbody = stepLog.getElementsByTag("tbody");
						
						String str = stepLog.text();
						
						// Request body show just like postman call
						if (stepText.contains("And a request body") && str.startsWith("{") && !str.contains("Step skipped")) {
							JSONObject obj = new JSONObject(str);
							// Paragraph.add returns the paragraph itself, so setItalic and the
							// later setFontColor and setFontSize calls style the whole paragraph,
							// step name included, not just the added text.
							para.add("\n" + obj.toString(4)).setItalic();
							
						} // response body 
						else if(stepText.contains("And trace out request response") && str.startsWith("response: {")){
							para.add("\nresponse:").setItalic();
							
							// Every "response: " in the log is removed before parsing, leaving
							// only the JSON object text.
							str = str.replace("response: ", "");
							JSONObject obj = new JSONObject(str);
							para.add("\n" +obj.toString(4)).setItalic().setFontColor(ColorConstants.DARK_GRAY);
							
						} // If step contain html table 
						else if ( tbody.size() > 0) {
							Table stepLogTable = htmlTableToPDFTable(tbody.get(0));
							para.add("\n");
							para.add(stepLogTable)
									.setItalic().setFontColor(ColorConstants.DARK_GRAY);
						} else {
							// Breaks plain text into lines of 95 characters: a 200-character log
							// gives lines of 95, 95 and 10. Only the last piece is trimmed.
							while (str.length() > 95) {
								String subStr = str.substring(0, 95);
								para.add("\n" + subStr).setItalic().setFontColor(ColorConstants.DARK_GRAY);
								str = str.substring(95);
							}
							para.add("\n" + str.trim()).setItalic().setFontColor(ColorConstants.DARK_GRAY);
						}
					}

					if (stepStatus.equalsIgnoreCase("fail")) {
						// Collects the text of every textarea in the step as the failure message.
						String errorMsg = eStep.getElementsByTag("textarea").text();
						// Because these setters act on the whole paragraph, the entire cell of a
						// failed step is red and 8 pt.
						para.add("\n\n" + errorMsg).setItalic().setFontColor(ColorConstants.RED).setFontSize(8.0f);
					}
					Cell cell1 = new Cell().add(para).setFont(font);
					table2.addCell(cell1);

					// A status other than pass, fail or skip adds no colour cell, so the next cell
					// fills the empty slot.
					if (stepStatus.equalsIgnoreCase("pass")) {
						Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN);
						table2.addCell(cell2);
					} else if (stepStatus.equalsIgnoreCase("fail")) {
						Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED);
						table2.addCell(cell2);
					} else if (stepStatus.equalsIgnoreCase("skip")) {
						Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE);
						table2.addCell(cell2);
					}

					// Image failures are swallowed so the step table is still written. addImage
					// stops at the first image it cannot load and skips the rest for that step.
					try {
						Elements eImgs = eStep.getElementsByTag("a");
						table2 = addImage(table2, eImgs);
					} catch (Exception e) {
					}
				}
			}
			document.add(table2);
			// Closing writes and finishes the file; the document cannot take further content after
			// this.
			document.flush();
			document.close();
		}

	}

	/**
	 * Adds each linked image as a two-cell row, the image cell and an empty cell, so the
	 * two-column layout stays aligned, and returns the same table. The href minus its first
	 * character is appended to "RunReports", so "./img/a.png" resolves to "RunReports/img/a.png"
	 * relative to the working directory.
	 */
	public static Table addImage(Table table, Elements eImgs) throws MalformedURLException {
		for (Element eImg : eImgs) {
			String imgFile = eImg.attr("href");
			imgFile = "RunReports" + imgFile.substring(1);

			ImageData data = ImageDataFactory.create(imgFile);
			Image image = new Image(data);
			// Auto-scaling shrinks the image to fit the cell width; the cell is at least 400
			// points high.
			image.setAutoScale(true);
			
			Cell c = new Cell();
			c.setMinHeight(400.0f);
			
			c.add(image);
			table.addCell(c);

			table.addCell(new Cell().add(new Paragraph().add("")));
		}
		return table;
	}

	/**
	 * Builds the label and value rows for feature, scenario, start, end and status in a 1:8 column
	 * table.
	 */
	private static Table getScenarioDetailTable(Element eScenario, Map<String, String> testID_FeatureName, String sceStatus, PdfFont font) {
		Table table = new Table(new float[] { 1.0f, 8.0f });
		table.setWidth(UnitValue.createPercentValue(100.0f));
		table.setFixedLayout();
		String sceTestId = eScenario.attr("test-id");
		String scenarioName = replaceText(eScenario.getElementsByClass("scenario-name").get(0).text().trim(), sceStatus);

		table.addCell(new Cell().add(new Paragraph("Feature : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
		table.addCell(new Cell().add(new Paragraph(testID_FeatureName.get(sceTestId))).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
		// Prints the feature and scenario names to standard output as well.
		System.out.println(testID_FeatureName.get(sceTestId));
		System.out.println(scenarioName);

		table.addCell(new Cell().add(new Paragraph("Scenario : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
		table.addCell(new Cell().add(new Paragraph(scenarioName)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

		// jsoup's getElementById returns null when no such id exists, so a scenario without
		// sceStartTime or sceEndTime throws here, and the exception ends the calling method.
		String startTime = eScenario.getElementById("sceStartTime").text();
		table.addCell(new Cell().add(new Paragraph("Start : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
		table.addCell(new Cell().add(new Paragraph(startTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

		String endTime = eScenario.getElementById("sceEndTime").text();
		table.addCell(new Cell().add(new Paragraph("End : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
		table.addCell(new Cell().add(new Paragraph(endTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

		table.addCell(new Cell().add(new Paragraph("status : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
		// Any status other than pass or skip, including an empty one, is shown red.
		table.addCell(colouredStatusCell(sceStatus));
		return table;
	}
	
	/**
	 * Writes one PDF per example scenario of each "scenariooutline node". Each file holds the
	 * cover page, then the feature and outline rows, the example's own detail rows, and its step
	 * table.
	 */
	public static void bddscenarioOutLinePDFReport2(String reportname) throws IOException {
		Document htmlFile = Jsoup.parse(new File(reportname), "ISO-8859-1");

		// Find number of Features
		Elements eF = htmlFile.getElementsByClass("linked");
		Map<String, String> testID_FeatureName = new LinkedHashMap<String, String>();
		for (Element e : eF) {
			String test_id = e.attr("test-id");
			String featureName = e.text().trim().split("\\.")[0];
			testID_FeatureName.put(test_id, featureName);
		}

		// Find number of Scenarios Outline
		Elements eScenarioOutlines = htmlFile.getElementsByClass("scenariooutline node");
		
		for (Element eScenarioOutline : eScenarioOutlines) {
			// Find tags
			Elements eTags = eScenarioOutline.getElementsByClass("category label");
			Map<String, String> tags = new HashMap<>();
			ArrayList<String> tagList = new ArrayList<>();
			for (Element eTag : eTags) {
				String tag = eTag.text().trim();
				tagList.add(tag);
				String[] t = tag.split(":");
				if (t.length > 1) {
					tags.put(t[0].substring(1), t[1]);
				}
			}
			String sceOutTestId = eScenarioOutline.attr("test-id");
			String sceOutLineStatus = eScenarioOutline.attr("status");
			// The outline's display name comes from its first scenario-name element, with the icon
			// word for the outline's status removed.
			String scenarioOutlineName = replaceText(eScenarioOutline.getElementsByClass("scenario-name").get(0).text().trim(),
					sceOutLineStatus);

			// Find scenarios list
			Elements eScenarioList = eScenarioOutline.getElementsByClass("steps").get(0)
					.getElementsByAttributeValueContaining("class", "node scenario");
			// seq and pdfReportList are reset for every outline, so the duplicate check below only
			// compares names within one outline.
			int seq = 1;
			
			ArrayList<String> pdfReportList = new ArrayList<>();
			for (Element scenario : eScenarioList) {
				
				String sceStatus = scenario.attr("status");
				String pdfReportPrefix = getReportPrefix(sceStatus);
				// ex starts at 1 for every example and is only raised by the duplicate check.
				int ex = 1;
				String pdfReport;
				if (tags.containsKey("CucumberScenario")) {
					// With tag T1, three passing examples all start as "E_PassRun_T1_Ex1.pdf" and
					// become _Ex1, _Ex2 and _Ex3. A failing example after them gets the E_Fail
					// prefix, so it keeps _Ex1.
					pdfReport = reportname.replace(".html", "_" + tags.get("CucumberScenario") + "_Ex"+ex+".pdf").replace("ExtentHtml",
							pdfReportPrefix);
				} else {
					String pdfReportSuffix = getReportSuffix(scenario);
					if(pdfReportSuffix.equalsIgnoreCase("")) {
						pdfReport = reportname.replace(".html", "_Sce" + seq + "_Ex" + ex + ".pdf").replace("ExtentHtml", pdfReportPrefix);
						seq++;
					}
					else {
						pdfReport = reportname.replace(".html", "" + pdfReportSuffix + "_Ex" + ex + ".pdf").replace("ExtentHtml",
								pdfReportPrefix);
					}
				}
				
				// check if same name already exists in the list and increament the example number at end of pdf
				while (pdfReportList.contains(pdfReport)) {
					ex++;
					pdfReport = pdfReport.replace(("_Ex" + (ex - 1) + ".pdf"), "_Ex" + ex + ".pdf");
				}
				pdfReportList.add(pdfReport);
				
				
				
				log.info("Generating PDF report: " + pdfReport);
				PdfFont font = PdfFontFactory.createFont("Helvetica");
				PdfWriter writer = new PdfWriter(pdfReport);
				PdfDocument pdf = new PdfDocument(writer);
				com.itextpdf.layout.Document document = new com.itextpdf.layout.Document(pdf, PageSize.A4.rotate());
				
				// Header Page
				document.add(new Paragraph("Test Execution Report").setFont(font).setFontSize(60.0f).setBold()
						.setTextAlignment(TextAlignment.CENTER));

				String zephyrId = Property.getVariable("TMSIssueId");
				if (zephyrId != null) {
					document.add(new Paragraph("TMS Issue ID: " + zephyrId).setFont(font).setFontSize(40.0f).setBold()
							.setTextAlignment(TextAlignment.CENTER));
				}

				if (tags.containsKey("CucumberScenario")) {
					document.add(
							new Paragraph("Cucumber Scenario : " + tags.get("CucumberScenario")).setFont(font).setFontSize(25.0f).setBold()
									.setTextAlignment(TextAlignment.CENTER));
				}
				
				// Add header pages data
				document.add(getHeaderPageTable(scenario, reportname, tagList, font));
				document.add(new Paragraph("\n"));
				document.add(getTechStackTable(scenario, font));
				document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
				

				//Scenario Outline header details {Feature Name, scenario outline name}
				Table tableFeatureDetails = new Table(new float[] { 1.0f, 8.0f });
				tableFeatureDetails.setWidth(UnitValue.createPercentValue(100.0f));
				tableFeatureDetails.setFixedLayout();

				tableFeatureDetails.addCell(
						new Cell().add(new Paragraph("Feature : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
				tableFeatureDetails.addCell(new Cell().add(new Paragraph(testID_FeatureName.get(sceOutTestId))).setBold()
						.setFont(font).setFontColor(ColorConstants.BLUE));
				
				tableFeatureDetails.addCell(new Cell().add(new Paragraph("Scenario OutLine: ")).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));
				tableFeatureDetails.addCell(new Cell().add(new Paragraph(scenarioOutlineName)).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));
				
				document.add(tableFeatureDetails);
				document.add(new Paragraph("\n"));

				// Scenario detail headers {Scenario Name, start time, end time, status}
				Table tableScenarioDetails = new Table(new float[] { 1.0f, 8.0f });
				tableScenarioDetails.setWidth(UnitValue.createPercentValue(100.0f));
				tableScenarioDetails.setFixedLayout();

				// The example's name is the text of its first step-name element.
				String scenarioName = replaceText(scenario.getElementsByClass("step-name").get(0).text().trim(),
						sceStatus);
				tableScenarioDetails.addCell(new Cell().add(new Paragraph("Scenario : ")).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));
				tableScenarioDetails.addCell(new Cell().add(new Paragraph(scenarioName)).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));

				// Start and end rows are optional here: when an id is missing, the exception is
				// swallowed and that row is left out.
				try {
					String startTime = scenario.getElementById("sceStartTime").text();
					tableScenarioDetails.addCell(
							new Cell().add(new Paragraph("Start : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
					tableScenarioDetails.addCell(
							new Cell().add(new Paragraph(startTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				} catch (Exception e) {
				}

				try {
					String endTime = scenario.getElementById("sceEndTime").text();
					tableScenarioDetails.addCell(
							new Cell().add(new Paragraph("End : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
					tableScenarioDetails.addCell(
							new Cell().add(new Paragraph(endTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				} catch (Exception e) {
				}

				tableScenarioDetails.addCell(new Cell().add(new Paragraph("status : ")).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));
				
				tableScenarioDetails.addCell(colouredStatusCell(sceStatus));

				document.add(tableScenarioDetails);
				document.add(new Paragraph("\n"));

				//Scenario detail Page

				Table tableSteps = new Table(new float[] { 50.0f, 1.0f });
				tableSteps.setWidth(UnitValue.createPercentValue(100.0f));
				tableSteps.setFixedLayout();

				// steps {step name, logs, image attachments (if any)}
				Elements eSteps = scenario.getElementsByTag("ul").get(0).getElementsByTag("li");
				for (Element eStep : eSteps) {
					String stepStatus = eStep.attr("status");
					if (!stepStatus.equalsIgnoreCase("")) {
						String stepText = replaceText(eStep.getElementsByClass("step-name").get(0).text().trim(), stepStatus);
						Paragraph para = new Paragraph().setFont(font);
						para.add(stepText);

						Elements stepLogs = eStep.getElementsByClass("node-step");
						for (Element stepLog : stepLogs) {
							String str = stepLog.text();
							// continue moves to the next log entry once a JSON body has been
							// rendered.
							if (stepText.contains("And a request body") && str.startsWith("{") && !str.contains("Step skipped")) {
								JSONObject obj = new JSONObject(str);
								para.add("\n" + obj.toString(4)).setItalic();
								continue;
							} else if(stepText.contains("And trace out request response") && str.startsWith("response: {")){
								para.add("\nresponse:").setItalic();
								
								str = str.replace("response: ", "");
								JSONObject obj = new JSONObject(str);
								para.add("\n" +obj.toString(4)).setItalic();
								continue;
							}
							// If the table conversion throws, for example on a tbody with no rows,
							// the catch falls back to the same 95-character text wrapping.
							try {
								Elements tbody = stepLog.getElementsByTag("tbody");

								if(tbody.size() > 0) {
									Table stepLogTable = htmlTableToPDFTable(tbody.get(0));
									para.add("\n");
									para.add(stepLogTable)
											.setItalic().setFontColor(ColorConstants.DARK_GRAY);
								} else {
									while (str.length() > 95) {
										String subStr = str.substring(0, 95);
										para.add("\n" + subStr).setItalic().setFontColor(ColorConstants.DARK_GRAY);
										str = str.substring(95);
									}
									para.add("\n" + str.trim()).setItalic().setFontColor(ColorConstants.DARK_GRAY);
								}
							} catch (Exception e) {
								while (str.length() > 95) {
									String subStr = str.substring(0, 95);
									para.add("\n" + subStr).setItalic().setFontColor(ColorConstants.DARK_GRAY);
									str = str.substring(95);
								}
								para.add("\n" + str.trim()).setItalic().setFontColor(ColorConstants.DARK_GRAY);
							}
						}

						if (stepStatus.equalsIgnoreCase("fail")) {
							String errorMsg = eStep.getElementsByTag("textarea").text();
							para.add("\n\n" + errorMsg).setItalic().setFontColor(ColorConstants.RED).setFontSize(8.0f);
						}
						Cell cell1 = new Cell().add(para).setFont(font);
						tableSteps.addCell(cell1);

						if (stepStatus.equalsIgnoreCase("pass")) {
							Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN);
							tableSteps.addCell(cell2);
						} else if (stepStatus.equalsIgnoreCase("fail")) {
							Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED);
							tableSteps.addCell(cell2);
						} else if (stepStatus.equalsIgnoreCase("skip")) {
							Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE);
							tableSteps.addCell(cell2);
						}

						try {
							Elements eImgs = eStep.getElementsByTag("a");
							// Any image load failure is ignored so the remaining steps are still
							// written.
							tableSteps = addImage(tableSteps, eImgs);
						} catch (Exception e) {
						}
					}
				}
				document.add(tableSteps);				
				// close flushes and writes this example's PDF before the next example opens its
				// own file.
				document.close();
			}
		}
	}
    
	/**
	 * Returns the pdfReport element's text with "PDF Name : " removed, so "PDF Name : X" gives
	 * "X". A missing element makes getElementById return null; the resulting exception is caught,
	 * its message printed, and "" returned.
	 */
	private static String getReportSuffix(Element scenario) {
		try {
			return scenario.getElementById("pdfReport").text().replace("PDF Name : ", "");
		}catch (Exception e1) {
			System.out.println(e1.getMessage());
			return "";
		}
	}

	/**
	 * Any status that is not pass or skip, including an empty one, maps to E_Fail.
	 */
	private static String getReportPrefix(String sceStatus) {
		if (sceStatus.equalsIgnoreCase("pass")) {
			return "E_Pass";
		} else if (sceStatus.equalsIgnoreCase("skip")) {
			return "E_Skip";
		} else
			return "E_Fail";
	}

	/**
	 * Writes outline examples into per-name PDFs, keeping every document open in pdfMap until its
	 * outline has been processed. Examples that resolve to the same name are appended to the same
	 * file, and a closing page states whether all of them passed.
	 */
	public static void bddscenarioOutLinePDFReport(String reportname) throws IOException {
		Document htmlFile = Jsoup.parse(new File(reportname), "ISO-8859-1");

		// Find number of Features
		Elements eF = htmlFile.getElementsByClass("linked");
		Map<String, String> testID_FeatureName = new LinkedHashMap<String, String>();
		for (Element e : eF) {
			String test_id = e.attr("test-id");
			String featureName = e.text().trim().split("\\.")[0];
			testID_FeatureName.put(test_id, featureName);
		}

		// Find number of Scenarios Outline
		Elements eScenarioOutlines = htmlFile.getElementsByClass("scenariooutline node");
		System.out.println("====================================================");
		System.out.println("number of scenarios outline: " +  eScenarioOutlines.size());
		System.out.println("====================================================");

		for (Element eScenarioOutline : eScenarioOutlines) {
			// Holds the open documents for the current outline, keyed by output path; they are
			// closed only in the loop after the examples.
			Map<String, com.itextpdf.layout.Document> pdfMap = new HashMap<>();
			// For each output path, true only while every example written to it has passed.
			Map<String, Boolean> scenarioOutlineStatusMap= new HashMap<>();
			
			// Find tags
			Elements eTags = eScenarioOutline.getElementsByClass("category label");
			Map<String, String> tags = new HashMap<>();
			ArrayList<String> tagList = new ArrayList<>();
			for (Element eTag : eTags) {
				String tag = eTag.text().trim();
				tagList.add(tag);
				String[] t = tag.split(":");
				if (t.length > 1) {
					tags.put(t[0].substring(1), t[1]);
				}
			}
			String sceOutTestId = eScenarioOutline.attr("test-id");
			String sceOutLineStatus = eScenarioOutline.attr("status");
			// Only pass and fail prefixes exist here; a skipped outline gets E_Fail, and all of
			// its examples share this prefix.
			String prefix = sceOutLineStatus.equalsIgnoreCase("pass") ? "E_Pass" : "E_Fail";
			String scenarioOutlineName = replaceText(eScenarioOutline.getElementsByClass("scenario-name").get(0).text().trim(), sceOutLineStatus);

			// Find example table
			Elements exampleTable = eScenarioOutline.getElementsByClass("bdd-test").get(0).getElementsByTag("table").get(0).getElementsByTag("tr");
			Table exTable = new Table(exampleTable.get(0).getElementsByTag("td").size());
			exTable.setFixedLayout();

			for(Element row: exampleTable)
			{
				Elements columns = row.getElementsByTag("td");
				for(Element column : columns)
				{
					exTable.addCell(new Cell().add(new Paragraph(column.text())));
				}
			}

			// Find scenarios list
			Elements eScenarioList = eScenarioOutline.getElementsByClass("steps").get(0)
					.getElementsByAttributeValueContaining("class", "node scenario");
			int seq = 1;
			for (Element scenario : eScenarioList) {
				String pdfReportSuffix;
				try {
					// A missing pdfReport element gives the fixed suffix "Sample1".
					pdfReportSuffix = scenario.getElementById("pdfReport").text().replace("PDF Name : ", "");
				} catch (Exception e1) {
					pdfReportSuffix = "Sample1";
					System.out.println(e1.getMessage());
				}
				String pdfReport;
				// With the tag, the name uses the pdfReport suffix and not the tag value, so
				// examples with the same suffix share one PDF; without it, seq gives each example
				// its own file.
				if (tags.containsKey("CucumberScenario")) {
					pdfReport = reportname.replace(".html", "_" + pdfReportSuffix + ".pdf").replace("ExtentHtml",
							prefix);
				} else {
					pdfReport = reportname.replace(".html", "_Sce" + seq + ".pdf").replace("ExtentHtml", prefix);
					seq++;
				}

				com.itextpdf.layout.Document document = null;
				PdfFont font = null;
				// The first example for a path creates the document and writes its cover and
				// outline pages. Later examples with the same path reuse the open document and add
				// only their own sections.
				if (!pdfMap.containsKey(pdfReport)) {
					System.out.println("Generating PDF report: " + pdfReport);
					font = PdfFontFactory.createFont("Helvetica");
					PdfWriter writer = new PdfWriter(pdfReport);
					PdfDocument pdf = new PdfDocument(writer);
					document = new com.itextpdf.layout.Document(pdf, PageSize.A4.rotate());
					pdfMap.put(pdfReport, document);

					// Header Page
					Table headerTable1 = new Table(new float[] { 1.0f, 8.0f });
					// A 1:8 table at half the page width, centred, for the run details.
					headerTable1.setWidth(UnitValue.createPercentValue(50.0f));
					headerTable1.setHorizontalAlignment(HorizontalAlignment.CENTER);

					document.add(new Paragraph("Test Execution Report").setFont(font).setFontSize(60.0f)
							.setBold().setTextAlignment(TextAlignment.CENTER));

					// The id line is written only for tagged outlines; if the variable is unset,
					// string concatenation prints "null".
					if (tags.containsKey("CucumberScenario")) {
						String zephyrId = Property.getVariable("TMSIssueId");
						document.add(
								new Paragraph("Zephyr Id: " + zephyrId).setFont(font).setFontSize(40.0f).setBold()
										.setTextAlignment(TextAlignment.CENTER));
						document.add(new Paragraph("Cucumber Scenario : " + tags.get("CucumberScenario")).setFont(font)
								.setFontSize(25.0f).setBold().setTextAlignment(TextAlignment.CENTER));
					}

					// If cukes.env is not set and getVariable returns null, toUpperCase throws and
					// the method ends.
					String environment = Property.getVariable("cukes.env").toUpperCase();
					headerTable1.addCell(new Cell().add(new Paragraph("Environment")).setFont(font).setBold());
					headerTable1.addCell(new Cell().add(new Paragraph(environment)).setFont(font));
					
					// The Build Tag row is left out when reading or upper-casing GitTag throws.
					try {
						String buildTag = Property.getVariable("GitTag").toUpperCase();
						headerTable1.addCell(new Cell().add(new Paragraph("Build Tag")).setFont(font).setBold());
						headerTable1.addCell(new Cell().add(new Paragraph(buildTag)).setFont(font));
					}catch(Exception e) {
					}
					headerTable1.addCell(new Cell().add(new Paragraph("Executor")).setFont(font).setBold());
					String executor = System.getProperty("user.name").equalsIgnoreCase("root") ? serviceUserName : System.getProperty("user.name");
					headerTable1.addCell(new Cell().add(new Paragraph(executor)).setFont(font));
					
					headerTable1.addCell(new Cell().add(new Paragraph("Date")).setFont(font).setBold());
					// Takes the 15 characters at positions 22 to 36 of the path and inserts dashes
					// after the 4th and 6th, so "ABCDEFGHIJKLMNO" becomes "ABCD-EF-GHIJKLMNO". A
					// path shorter than 37 characters throws.
					String strDate = reportname.substring(22, 37);
					headerTable1.addCell(new Cell()
							.add(new Paragraph(strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-"
									+ strDate.substring(6)))
							.setFont(font));

					headerTable1.addCell(new Cell().add(new Paragraph("Tags")).setFont(font).setBold());
					headerTable1.addCell(new Cell().add(new Paragraph(tagList.toString())).setFont(font));
					document.add(headerTable1);
					document.add(new Paragraph("\n"));
					
					Table techTable = new Table(new float[] { 1.0f });
					techTable.setWidth(UnitValue.createPercentValue(30.0f));
					techTable.setHorizontalAlignment(HorizontalAlignment.CENTER);
					techTable.setFixedLayout();
					
					// The platform cell is added before the version lookup, so a platform can
					// appear without its version.
					try {
						String platform = scenario.getElementById("platform").text();
						techTable.addCell(new Cell().add(new Paragraph(platform)).setFont(font));
						String platformVersion = scenario.getElementById("platFormVersion").text();
						techTable.addCell(new Cell().add(new Paragraph(platformVersion)).setFont(font));
					} catch (Exception e) {
					}

					try {
						// Browser and version are both read before any cell is added, so both
						// appear or neither does.
						String browser = scenario.getElementById("browser").text();
						String version = scenario.getElementById("Version").text();
						techTable.addCell(new Cell().add(new Paragraph(browser)).setFont(font));
						techTable.addCell(new Cell().add(new Paragraph(version)).setFont(font));
					} catch (Exception e) {
					}
					document.add(techTable);
					document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));


					//Scenario Outline headers {Feature Name, scenario outline name}
					Table table11 = new Table(new float[] { 1.0f, 8.0f });
					table11.setWidth(UnitValue.createPercentValue(100.0f));
					table11.setFixedLayout();

					table11.addCell(
							new Cell().add(new Paragraph("Feature : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(testID_FeatureName.get(sceOutTestId))).setBold()
							.setFont(font).setFontColor(ColorConstants.BLUE));

					table11.addCell(new Cell().add(new Paragraph("Scenario OutLine: ")).setBold().setFont(font)
							.setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(scenarioOutlineName)).setBold().setFont(font)
							.setFontColor(ColorConstants.BLUE));
					
					document.add(table11);
					document.add(new Paragraph("\n"));
				} else {
					// The existing document is reused, and only a new font is created for the
					// upcoming tables.
					document = pdfMap.get(pdfReport);
					font = PdfFontFactory.createFont("Helvetica");
				}

				// Scenario detail headers {Scenario Name, start time, end time, status}
				Table table2 = new Table(new float[] { 1.0f, 8.0f });
				table2.setWidth(UnitValue.createPercentValue(100.0f));
				// The cyan background sets each example's header apart from the others in a shared
				// file.
				table2.setBackgroundColor(ColorConstants.CYAN);
				table2.setFixedLayout();

				String sceStatus = scenario.attr("status");
				String scenarioName = replaceText(scenario.getElementsByClass("step-name").get(0).text().trim(), sceStatus);
				table2.addCell(new Cell().add(new Paragraph("Scenario : ")).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));
				table2.addCell(new Cell().add(new Paragraph(scenarioName)).setBold().setFont(font)
						.setFontColor(ColorConstants.BLUE));

				String startTime = scenario.getElementById("sceStartTime").text();
				table2.addCell(
						new Cell().add(new Paragraph("Start : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				table2.addCell(
						new Cell().add(new Paragraph(startTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

				String endTime = scenario.getElementById("sceEndTime").text();
				table2.addCell(
						new Cell().add(new Paragraph("End : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				table2.addCell(
						new Cell().add(new Paragraph(endTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

				table2.addCell(new Cell().add(new Paragraph("status : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				// A pass only keeps the status true if it already is; any other status sets it
				// false. Pass, fail, pass leaves the file's status false.
				if (sceStatus.equalsIgnoreCase("pass")) {
					table2.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN));
					if (scenarioOutlineStatusMap.containsKey(pdfReport)) {
						boolean status = scenarioOutlineStatusMap.get(pdfReport);
						if (status) 
							scenarioOutlineStatusMap.put(pdfReport, true);
					}else {
						scenarioOutlineStatusMap.put(pdfReport, true);
					}
				} else{
					table2.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED));
					scenarioOutlineStatusMap.put(pdfReport, false);
				} 

				document.add(table2);
				document.add(new Paragraph("\n"));

		
				// steps {step name, logs, image attachments (if any)}
				Table table31 = new Table(new float[] { 50.0f, 1.0f });
				table31.setWidth(UnitValue.createPercentValue(100.0f));
				table31.setFixedLayout();

				Elements eSteps = scenario.getElementsByTag("ul").get(0).getElementsByTag("li");
				for (Element eStep : eSteps) {
					String stepStatus = eStep.attr("status");
					if (!stepStatus.equalsIgnoreCase("")) {
						String stepText = replaceText(eStep.getElementsByClass("step-name").get(0).text().trim(),
								stepStatus);
						Paragraph para = new Paragraph().setFont(font);
						para.add(stepText);

						Elements stepLogs = eStep.getElementsByClass("node-step");
						for (Element stepLog : stepLogs) {
							Elements tbody = stepLog.getElementsByTag("tbody");
							String str = stepLog.text();

							if (stepText.contains("And a request body") && str.startsWith("{") && !str.contains("Step skipped")) {
								JSONObject obj = new JSONObject(str);
								para.add("\n" + obj.toString(4)).setItalic();
								continue;
							} else if(stepText.contains("And trace out request response") && str.startsWith("response: {")){
								para.add("\nresponse:").setItalic();
								
								str = str.replace("response: ", "");
								JSONObject obj = new JSONObject(str);
								para.add("\n" +obj.toString(4)).setItalic();
								
							} else if(tbody.size() > 0) {
								Table stepLogTable = htmlTableToPDFTable(tbody.get(0));
								para.add("\n");
								para.add(stepLogTable)
										.setItalic().setFontColor(ColorConstants.DARK_GRAY);
							} else {
								while (str.length() > 95) {
									String subStr = str.substring(0, 95);
									para.add("\n" + subStr).setItalic().setFontColor(ColorConstants.DARK_GRAY);
									str = str.substring(95);
								}
								para.add("\n" + str.trim()).setItalic().setFontColor(ColorConstants.DARK_GRAY);
							}
						}

						if (stepStatus.equalsIgnoreCase("fail")) {
							String errorMsg = eStep.getElementsByTag("textarea").text();
							para.add("\n\n" + errorMsg).setItalic().setFontColor(ColorConstants.RED).setFontSize(8.0f);
						}
						Cell cell1 = new Cell().add(para).setFont(font);
						table31.addCell(cell1);

						if (stepStatus.equalsIgnoreCase("pass")) {
							Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN);
							table31.addCell(cell2);
						} else if (stepStatus.equalsIgnoreCase("fail")) {
							Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED);
							table31.addCell(cell2);
						} else if (stepStatus.equalsIgnoreCase("skip")) {
							Cell cell2 = new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE);
							table31.addCell(cell2);
						}

						try {
							Elements eImgs = eStep.getElementsByTag("a");
							for (Element eImg : eImgs) {
								String imgFile = eImg.attr("href");
								imgFile = "RunReports" + imgFile.substring(1);

								ImageData data = ImageDataFactory.create(imgFile);
								Image image = new Image(data);
								// Landscape A4 has a height of 595 and a width of 842 points, so
								// the image is fitted within 595 wide by 842 high, with its aspect
								// ratio kept.
								image.scaleToFit(PageSize.A4.rotate().getHeight(), PageSize.A4.rotate().getWidth());
								table31.addCell(new Cell().add(image));
								table31.addCell(new Cell().add(new Paragraph().add("")));
							}
						} catch (Exception e) {
						}
					}
				}
				document.add(table31);				
				// Each example ends with a page break, so the next example or the status page
				// starts on a fresh page.
				document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
			}//for loop scenario list end
			
			// write to last page of each pdf scenario outline status
			Set<String> pdfReportKeys = pdfMap.keySet();
			for (String s : pdfReportKeys) {
				com.itextpdf.layout.Document doc = pdfMap.get(s);
				
				PdfFont font = PdfFontFactory.createFont("Helvetica");
				doc.add(new Paragraph("Scenario Outline Status").setFont(font).setFontSize(30.0f).setBold()
						.setTextAlignment(TextAlignment.CENTER));
				
				// Pass is drawn green and Fail red, from the file's combined status.
				doc.add(new Paragraph(scenarioOutlineStatusMap.get(s) ? "Pass" : "Fail").setFont(font).setFontSize(20.0f).setBold().setFontColor(scenarioOutlineStatusMap.get(s)? ColorConstants.GREEN: ColorConstants.RED)
						.setTextAlignment(TextAlignment.CENTER));
				
				
				// Closing writes the merged PDF; the map is discarded when the next outline
				// starts.
				doc.close();
			}


		}//outer for loop
	}

	/**
	 * Writes the whole run into one PDF, at the input path with ".html" replaced by ".pdf". It has
	 * a summary page, one section per scenario, and one per outline example. An IOException is
	 * printed and rethrown; other exceptions propagate without the print.
	 */
	public static void generatePDfReport(String reportname) throws IOException {

		try {
			// PDF writer and document
			PdfWriter writer = new PdfWriter (reportname.replace(".html", ".pdf"));
			PdfDocument pdf = new PdfDocument(writer);
			com.itextpdf.layout.Document document = new com.itextpdf.layout.Document(pdf, PageSize.A4.rotate());
			// Margins of 20 points on every side leave more room than the default for wide step
			// tables.
			document.setMargins(20, 20, 20, 20);

			//Fonts
			PdfFont font = PdfFontFactory.createFont("Helvetica");

			//Read HTML report
			Document htmlFile = Jsoup.parse(new File(reportname), "ISO-8859-1");

			// Summary table
			Table  tableP1 = new Table(new float[] {1, 5});
			tableP1.setWidth(UnitValue.createPercentValue(30));
			tableP1.setHorizontalAlignment(HorizontalAlignment.CENTER);

			// Class - card panel r
			Elements cardElements = htmlFile.getElementsByClass("card-panel r");

			document.add(new Paragraph("Test Execution Report").setFont(font).setFontSize(60.0f).setBold().setTextAlignment(TextAlignment.CENTER));
			
			// Written unconditionally, so an unset id shows as "null".
			String zephyrId = Property.getVariable("TMSIssueId");
			document.add(new Paragraph("Zephyr ID: " + zephyrId).setFont(font).setFontSize(40.0f).setBold().setTextAlignment(TextAlignment.CENTER));
			
			String environment = Property.getVariable("cukes.env").toUpperCase();
			tableP1.addCell(new Cell().add(new Paragraph("Environment")).setFont(font).setBold());
			tableP1.addCell(new Cell().add(new Paragraph(environment)).setFont(font));
			
			try {
				String buildTag = Property.getVariable("GitTag").toUpperCase();
				tableP1.addCell(new Cell().add(new Paragraph("Build Tag")).setFont(font).setBold());
				tableP1.addCell(new Cell().add(new Paragraph(buildTag)).setFont(font));
			}catch(Exception e) {
			}
			
			tableP1.addCell(new Cell().add(new Paragraph("Executor")).setFont(font).setBold());
			tableP1.addCell(new Cell().add(new Paragraph(System.getProperty("user.name"))).setFont(font));
			
			for(Element cardElement: cardElements) {				
				String value = cardElement.getElementsByClass("panel-lead").get(0).text();
				// The heading is the card text with the value removed: text "Passed 5" with lead
				// "5" gives "Passed". replace removes every occurrence of the value, including any
				// inside the heading.
				String cardHeading= cardElement.text().replace(value, "").trim();

				tableP1.addCell(new Cell().add(new Paragraph(cardHeading)).setFont(font).setBold());
				tableP1.addCell(new Cell().add(new Paragraph(value)).setFont(font));
			}
			document.add(tableP1);
			document.add(new Paragraph("\n"));
			
			// Features / Scenarios / Steps summary table
			Table  tableP2 = new Table(new float[] {1, 1, 1});
			tableP2.setWidth(UnitValue.createPercentValue(70));
			tableP2.setHorizontalAlignment(HorizontalAlignment.CENTER);

			tableP2.addCell(new Cell().setMargin(10f).add(new Paragraph("Features")).setFont(font).setBold());
			tableP2.addCell(new Cell().setMargin(10f).add(new Paragraph("Scenarios")).setFont(font).setBold());
			tableP2.addCell(new Cell().setMargin(10f).add(new Paragraph("Steps")).setFont(font).setBold());

			Elements chartElements = htmlFile.getElementsByClass("card-panel nm-v");
			
			for(Element chartElement: chartElements) {	
				
				Elements es = chartElement.getElementsByClass("block text-small");
				// Each chart panel needs at least two "block text-small" elements, otherwise
				// get(1) throws.
				tableP2.addCell(new Cell().setMargin(10f).add(new Paragraph(es.get(0).text() + "\n" +es.get(1).text())).setFont(font).setBold());
			}

			document.add(tableP2);
			document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));

			// Find number of Features
			Elements eF = htmlFile.getElementsByClass("linked");
			Map<String, String> testID_FeatureName = new LinkedHashMap<String, String>();
			for(Element e : eF) {
				String test_id = e.attr("test-id");
				String featureName = e.text().trim().split("\\.")[0];
				testID_FeatureName.put(test_id, featureName);
			}

			// Find scenarios
			Elements eScenarios = htmlFile.getElementsByClass("scenario node");

			for(Element eScenario : eScenarios) {
				Table table11 = new Table(new float[] {1, 8});
				table11.setWidth(UnitValue.createPercentValue(100));
				table11.setFixedLayout();

				String sceTestId = eScenario.attr("test-id");
				String sceStatus = eScenario.attr("status");			
				String scenarioName = replaceText(eScenario.getElementsByClass("scenario-name").get(0).text().trim(), sceStatus);

				table11.addCell(new Cell().add(new Paragraph("Feature : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
				table11.addCell(new Cell().add(new Paragraph(testID_FeatureName.get(sceTestId))).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

				table11.addCell(new Cell().add(new Paragraph("Scenario : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				table11.addCell(new Cell().add(new Paragraph(scenarioName)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

				// Start and end share one try: if the end id is missing, the start row stays and
				// the end row is dropped.
				try {
					String startTime = eScenario.getElementById("sceStartTime").text();
					table11.addCell(new Cell().add(new Paragraph("Start : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(startTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));

					String endTime = eScenario.getElementById("sceEndTime").text();
					table11.addCell(new Cell().add(new Paragraph("End : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(endTime)).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				}catch(Exception e) {}

				table11.addCell(new Cell().add(new Paragraph("status : ")).setBold().setFont(font).setFontColor(ColorConstants.BLUE));
				// Unlike colouredStatusCell, an unknown status adds no cell here, leaving the
				// status row with only its label.
				if(sceStatus.equalsIgnoreCase("pass")) 
					table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN));
				
				else if(sceStatus.equalsIgnoreCase("fail")) 
					table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED));
				
				else if(sceStatus.equalsIgnoreCase("skip")) {
					table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE));
				}
				
				document.add(table11);

				// Step list
				Elements eSteps = eScenario.getElementsByTag("ul").get(0).getElementsByTag("li");
				Table table21 = new Table(new float[] {50, 1});
				table21.setWidth(UnitValue.createPercentValue(100));
				table21.setFixedLayout();

				for(Element eStep : eSteps) {
					String stepStatus = eStep.attr("status");
					if(!stepStatus.equalsIgnoreCase("")) {

						String stepText = replaceText(eStep.getElementsByClass("step-name").get(0).text().trim(), stepStatus);				

						Paragraph para = new Paragraph().setFont(font);
						para.add(stepText);

						Elements stepLogs = eStep.getElementsByClass("node-step");
						for(Element stepLog : stepLogs) {
							String str = stepLog.text();						
							if(stepText.contains("And a request body") && str.startsWith("{") && !str.contains("Step skipped")) {
								JSONObject obj = new JSONObject(str);
								para.add("\n"+obj.toString(4)).setItalic();
								continue;
							}
							else if(stepText.contains("And trace out request response") && str.startsWith("response: {")){
								para.add("\nresponse:").setItalic();
								str = str.replace("response: ", "");
								JSONObject obj = new JSONObject(str);
								para.add("\n"+obj.toString(4)).setItalic();
								continue;
							}

							// This report wraps plain logs at 108 characters, and has no
							// nested-table handling.
							while(str.length()>108) {
								String subStr = str.substring(0,108);
								para.add("\n"+ subStr).setItalic();							
								str = str.substring(108);
							}
							para.add("\n"+str.trim()).setItalic();
						}

						if(stepStatus.equalsIgnoreCase("fail")) {
							String errorMsg = eStep.getElementsByTag("textarea").text();
							para.add("\n\n" + errorMsg).setItalic().setFontColor(ColorConstants.RED).setFontSize(8.0f);
						}
						Cell cell1 = new Cell().add(para).setFont(font);
						table21.addCell(cell1);

						if(stepStatus.equalsIgnoreCase("pass"))
							table21.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN));

						else if(stepStatus.equalsIgnoreCase("fail"))
							table21.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED));

						else if(stepStatus.equalsIgnoreCase("skip"))
							table21.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE));

						try {
							Elements eImgs = eStep.getElementsByTag("a");
							for(Element eImg : eImgs) {
								String imgFile = eImg.attr("href");
								imgFile = "RunReports" + imgFile.substring(1);

								ImageData data = ImageDataFactory.create(imgFile);
								Image image = new Image(data);
								image.scaleToFit(PageSize.A4.rotate().getHeight(), PageSize.A4.rotate().getWidth());
								table21.addCell(new Cell().add(image));
								table21.addCell(new Cell().add(new Paragraph().add("")));
							}
						}
						catch(Exception e) {}
					}
				}

				document.add(table21);				
				document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
			}

			//************* this part is for Scenario outline*******************************
			Elements eScenarioOutlines = htmlFile.getElementsByClass("scenariooutline node");
			// Every example of an outline gets its own section, which repeats the feature, the
			// outline name and the outline status.
			for(Element eScenarioOutline : eScenarioOutlines) {
				String sceStatus = eScenarioOutline.attr("status");
				String scenarioOutlineName = replaceText(eScenarioOutline.getElementsByClass("scenario-name").get(0).text().trim(), sceStatus);

				// Uses the same "node scenario" class match as the per-example methods to find the
				// examples.
				Elements eScenarioList = eScenarioOutline.getElementsByClass("steps").get(0).getElementsByAttributeValueContaining("class", "node scenario");
				for(Element sce: eScenarioList) {
					Table table11 = new Table(new float[] {1, 8});
					table11.setWidth(UnitValue.createPercentValue(100));

					// scenarioStatus is the example's own status; sceStatus above is the outline's
					// status.
					String scenarioStatus = sce.attr("status");					
					String scenarioName = replaceText(sce.getElementsByClass("step-name").get(0).text().trim(), scenarioStatus);

					table11.addCell(new Cell().add(new Paragraph("Feature : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(testID_FeatureName.get(eScenarioOutline.attr("test-id")))).setFont(font).setBold().setFontColor(ColorConstants.BLUE));

					table11.addCell(new Cell().add(new Paragraph("Scenario Outline: ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(scenarioOutlineName)).setFont(font).setBold().setFontColor(ColorConstants.BLUE));

					table11.addCell(new Cell().add(new Paragraph("Outline status : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));

					if(sceStatus.equalsIgnoreCase("pass")) 
						table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN));

					else if(sceStatus.equalsIgnoreCase("fail")) 
						table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED));

					else if(sceStatus.equalsIgnoreCase("skip")) {
						table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE));

					} 

					table11.addCell(new Cell().add(new Paragraph("Scenario : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
					table11.addCell(new Cell().add(new Paragraph(scenarioName)).setFont(font).setBold().setFontColor(ColorConstants.BLUE));
					
					table11.addCell(new Cell().add(new Paragraph("scenario status : ")).setFont(font).setBold().setFontColor(ColorConstants.BLUE));	
					if(scenarioStatus.equalsIgnoreCase("pass")) 
						table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN));
					else if(scenarioStatus.equalsIgnoreCase("fail")) 
						table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED));	
					else if(scenarioStatus.equalsIgnoreCase("skip")) 
						table11.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE));	
						
					
					document.add(table11);

					// Step list
					Elements eSteps = sce.getElementsByTag("ul").get(0).getElementsByTag("li");
					Table table21 = new Table(new float[] {50, 1});
					table21.setWidth(UnitValue.createPercentValue(100));
					table21.setFixedLayout();

					

					for(Element eStep : eSteps) {
						String stepStatus = eStep.attr("status");
						if(!stepStatus.equalsIgnoreCase("")) {
							String stepText = replaceText(eStep.getElementsByClass("step-name").get(0).text().trim(), stepStatus);
							
							Paragraph para = new Paragraph();

							// setFont is applied to the paragraph returned by add, so the whole
							// step cell uses the font.
							para.add(stepText).setFont(font);

							Elements stepLogs = eStep.getElementsByClass("node-step");
							for(Element stepLog : stepLogs) {
								// In outline sections, logs are added trimmed and unwrapped, with
								// no JSON or table formatting.
								para.add("\n"+stepLog.text().trim()).setItalic();
							}

							if(stepStatus.equalsIgnoreCase("fail")) {
								String errorMsg = eStep.getElementsByTag("textarea").text();
								para.add("\n" + errorMsg).setItalic();
							}
							Cell cell1 = new Cell().add(para).setFont(font);
							table21.addCell(cell1);

							if(stepStatus.equalsIgnoreCase("pass"))
								table21.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN));

							else if(stepStatus.equalsIgnoreCase("fail"))
								table21.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED));
							
							else if(stepStatus.equalsIgnoreCase("skip"))
								table21.addCell(new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE));

							try {
								Elements eImgs = eStep.getElementsByTag("a");
								for(Element eImg : eImgs) {
									String imgFile = eImg.attr("href");
									imgFile = "RunReports" + imgFile.substring(1);

									ImageData data = ImageDataFactory.create(imgFile);
									Image image = new Image(data);
									image.scaleToFit(PageSize.A4.rotate().getHeight(), PageSize.A4.rotate().getWidth());
									table21.addCell(new Cell().add(image));
									table21.addCell(new Cell().add(new Paragraph().add("")));
								}
							}
							catch(Exception e) {}
						}
					}

					document.add(table21);				
					document.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
				}
			}
			// The single PDF is written only here; an exception before this point leaves the file
			// unfinished.
			document.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}

	}

	/**
	 * Removes every occurrence of the icon word that goes with the status. "check_circle Given
	 * login" with pass gives " Given login", with the leading space kept. A fail step also loses
	 * any "cancel" inside its own text, and other statuses leave the text unchanged.
	 */
	public static String replaceText(String str, String status)
	{	
		if(status.equalsIgnoreCase("pass")) {
			return str.replace("check_circle", "");
		}
		else if(status.equalsIgnoreCase("fail")) {
			return str.replace("cancel", "");
		}
		else if( status.equalsIgnoreCase("skip")){
			return str.replace("redo", "");
		}
		return str;		
	}
	
	/**
	 * The column count is the number of td cells in the first row. Cells are placed in order, so a
	 * short row lets the next row's cells fill its slots: with 3 columns, a 2-cell row is
	 * completed by the next row's first cell. An empty tbody makes get(0) throw.
	 */
	private static Table htmlTableToPDFTable(Element tbody) {
		Elements rows = tbody.getElementsByTag("tr");
		int columnSize = rows.get(0).getElementsByTag("td").size();

		Table table = new Table(columnSize);
		// The nested table takes 70% of the enclosing cell's width.
		table.setWidth(UnitValue.createPercentValue(70.0f));
		table.setFixedLayout();

		for(Element row: rows)
		{
			Elements columns = row.getElementsByTag("td");
			for(Element column : columns)
			{
				table.addCell(new Cell().add(new Paragraph(column.text())));
			}
		}
		return table;
	}
	/**
	 * Pass is green, skip orange, and everything else red, so unknown or empty statuses still fill
	 * the cell.
	 */
	private static Cell colouredStatusCell(String sceStatus) {
		if (sceStatus.equalsIgnoreCase("pass"))
			return new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.GREEN);
		else if (sceStatus.equalsIgnoreCase("skip"))
			return new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.ORANGE);
		else
			return new Cell().add(new Paragraph("")).setBackgroundColor(ColorConstants.RED);
	}
	
	/**
	 * Builds the centred half-width table of environment, optional build tag, executor, date,
	 * optional duration and tags for a cover page.
	 */
	private static Table getHeaderPageTable(Element eScenario, String reportname, ArrayList<String> tagList, PdfFont font) {
		Table table11 = new Table(new float[] { 1.0f, 8.0f });
		table11.setWidth(UnitValue.createPercentValue(50.0f));
		table11.setHorizontalAlignment(HorizontalAlignment.CENTER);

		String environment = Property.getVariable("cukes.env").toUpperCase();
		// getProperty("user.name") is read twice; "root" is shown as serviceUserName.
		String executor = System.getProperty("user.name").equalsIgnoreCase("root") ? serviceUserName : System.getProperty("user.name");
		
		// Date/time part of the report name, between "ExtentHtml_" and ".html"
		String dateTime = reportname.substring(reportname.indexOf("ExtentHtml_") + 11, reportname.indexOf(".html"));

		table11.addCell(new Cell().add(new Paragraph("Environment")).setFont(font).setBold());
		table11.addCell(new Cell().add(new Paragraph(environment)).setFont(font));
		
		try {
			String buildTag = Property.getVariable("GitTag").toUpperCase();
			table11.addCell(new Cell().add(new Paragraph("Build Tag")).setFont(font).setBold());
			table11.addCell(new Cell().add(new Paragraph(buildTag)).setFont(font));
		}catch(Exception e) {
		}
		table11.addCell(new Cell().add(new Paragraph("Executor")).setFont(font).setBold());
		table11.addCell(new Cell().add(new Paragraph(executor)).setFont(font));

		table11.addCell(new Cell().add(new Paragraph("Date")).setFont(font).setBold());
		// The first four characters, a dash, the next two, a dash, then the rest, so "ABCDEFGH"
		// becomes "ABCD-EF-GH". Fewer than 6 characters throws.
		table11.addCell(new Cell()
				.add(new Paragraph(dateTime.substring(0, 4) + "-" + dateTime.substring(4, 6) + "-" + dateTime.substring(6)))
				.setFont(font));
		try {
			// The row is left out when the scenario has no "duration right label" element.
			String duration = eScenario.getElementsByClass("duration right label").get(0).text();
			table11.addCell(new Cell().add(new Paragraph("Duration")).setFont(font).setBold());
			table11.addCell(new Cell().add(new Paragraph(duration)).setFont(font));
		} catch (Exception e) {
		}

		table11.addCell(new Cell().add(new Paragraph("Tags")).setFont(font).setBold());
		table11.addCell(new Cell().add(new Paragraph(tagList.toString())).setFont(font));
		return table11;
	}

	/**
	 * Builds a one-column table, 30% of the page width and centred, holding whichever of the
	 * platform and browser ids the scenario has. A platform cell can appear without its version,
	 * but browser and version appear together or not at all.
	 */
	private static Table getTechStackTable(Element eScenario, PdfFont font) {
		Table techTable = new Table(new float[] { 1.0f });
		techTable.setWidth(UnitValue.createPercentValue(30.0f));
		techTable.setHorizontalAlignment(HorizontalAlignment.CENTER);
		techTable.setFixedLayout();

		try {
			String platform = eScenario.getElementById("platform").text();
			techTable.addCell(new Cell().add(new Paragraph(platform)).setFont(font));
			String platformVersion = eScenario.getElementById("platFormVersion").text();
			techTable.addCell(new Cell().add(new Paragraph(platformVersion)).setFont(font));
		} catch (Exception e) {
		}

		try {
			String browser = eScenario.getElementById("browser").text();
			String version = eScenario.getElementById("Version").text();
			techTable.addCell(new Cell().add(new Paragraph(browser)).setFont(font));
			techTable.addCell(new Cell().add(new Paragraph(version)).setFont(font));
		} catch (Exception e) {
		}
		return techTable;
	}
	
}
