/*
 * Checks that plist documents shaped like the server's answers and workflow files are read by
 * CdemoPlistParser and the models built on it. parse wraps each answer body in the XML prolog,
 * doctype and plist element and reads it from an in-memory stream. The workflow is written to a
 * temporary file instead, because InspectionDataSource reads from a path. The assertions pin which
 * plist key feeds which model getter, covering string arrays, nested dicts, integers, booleans and
 * child questions.
 */
package com.bramerix.mobileinspect.app.mi.util.plist2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InitialRefresh;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Plist answers shaped like the vendor server's go through CdemoPlistParser into the models the screens read. */
@RunWith(RobolectricTestRunner.class)
public class ServerPlistTest {

    /**
     * The XML declaration, doctype and opening plist tag that every document starts with; parse
     * adds the closing tag.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""
            + " \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">";

    /**
     * The rule makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static CdemoPlistParser parse(String body) throws Exception {
        // The bytes are encoded as UTF-8 to agree with the encoding the declaration names.
        return new CdemoPlistParser(new ByteArrayInputStream((HEAD + body + "</plist>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void initialRefreshDecodeAndStagesReachTheModels() throws Exception {
        // tireSizeTwo is read by getTire_size_two; message is present in the answer but not
        // asserted.
        InitialRefresh refresh = new InitialRefresh(parse("<dict><key>tireSizeTwo</key><array><string>215</string>"
                + "<string>245</string></array><key>success</key><true/><key>message</key><string>OK</string>"
                + "<key>makemodelList</key><array><string>Ford|F-150</string></array></dict>"));
        assertTrue(refresh.isSuccess());
        assertArrayEquals(new String[]{"215", "245"}, refresh.getTire_size_two());
        // The make-and-model entry stays one string with its bar; the model does not split it.
        assertArrayEquals(new String[]{"Ford|F-150"}, refresh.getMakemodelList());

        // Arrays of strings become String arrays, arrays of dicts become body and style objects,
        // and integer values come back as Integer.
        DecodeResponse decoded = new DecodeResponse(parse("<dict><key>success</key><true/><key>vin</key>"
                + "<string>1FTFW1ET9DFC10312</string><key>year</key><string>2013</string><key>make</key><string>Ford</string>"
                + "<key>engines</key><array><string>5.0L V8</string></array><key>bodies</key><array><dict><key>bodyId</key>"
                + "<integer>4</integer><key>bodyName</key><string>Crew Cab Pickup</string></dict></array><key>styles</key>"
                + "<array><dict><key>styleId</key><integer>3001</integer><key>styleName</key><string>SuperCrew XLT 4WD</string>"
                + "</dict></array><key>trim</key><string>XLT</string><key>price</key><real>2.5</real></dict>"));
        assertTrue(decoded.getSuccess());
        assertEquals("Ford", decoded.getMake());
        // The trim key is read by getTrimLevel.
        assertEquals("XLT", decoded.getTrimLevel());
        assertArrayEquals(new String[]{"5.0L V8"}, decoded.getEngines());
        assertEquals(Arrays.asList("Crew Cab Pickup"), decoded.getBodyNames());
        assertEquals(Integer.valueOf(4), decoded.getBodies().get(0).getBodyId());
        // With a single style in the answer, getSelectedStyle returns that style.
        assertEquals(Integer.valueOf(3001), decoded.getSelectedStyle().getStyleId());
        assertArrayEquals(new String[]{"SuperCrew XLT 4WD"}, decoded.getStylesNames());

        // The file name MI1.plist matches the id given to InspectionDataSource below.
        File workflow = folder.newFile("MI1.plist");
        // In the written file, severityDescriptors holds Minor and Severe separated by one
        // backslash; the Java literal doubles it.
        Files.write(workflow.toPath(), (HEAD + "<array><dict><key>sid</key><integer>1</integer><key>sn</key><string>Exterior"
                + "</string><key>so</key><integer>1</integer><key>questions</key><array><dict><key>qid</key><integer>101"
                + "</integer><key>text</key><string>Body condition</string><key>format</key><integer>2</integer><key>qo</key>"
                + "<integer>1</integer><key>sl</key><string>Body</string><key>pp</key><true/><key>evaId</key><integer>1"
                + "</integer><key>answerValues</key><array><string>Good</string><string>Damaged</string></array><key>evaluation"
                + "</key><dict><key>id</key><integer>1</integer><key>description</key><string>Body damage</string><key>"
                + "severityDescriptors</key><string>Minor\\Severe</string><key>pp</key><false/></dict><key>sq</key><array>"
                + "<dict><key>qid</key><integer>102</integer><key>text</key><string>Where?</string><key>format</key><integer>3"
                + "</integer><key>qo</key><integer>1</integer><key>evaId</key><integer>0</integer><key>pp</key><false/><key>pa"
                + "</key><string>Damaged</string></dict></array></dict></array></dict></array></plist>")
                .getBytes(StandardCharsets.UTF_8));
        InspectionDataSource source = new InspectionDataSource(workflow.getPath(), "MI1");
        Stage stage = source.getStageForIndex(0);
        assertEquals("Exterior", stage.getStageLabel());
        Question question = stage.getQuestionsArray().get(0);
        assertEquals("Body condition", question.getQuestionText());
        // pp true on the question makes it a photo point; the evaluation's own pp is false and
        // separate from it.
        assertTrue(question.isPhotoPoint());
        assertEquals(Arrays.asList("Good", "Damaged"), question.getStringAnswerValueArray());
        // descriptorList splits the severity descriptors on the backslash.
        assertEquals(Arrays.asList("Minor", "Severe"), question.getEvaluation().descriptorList());
        // The sq array gives the child questions, and a child's pa value is the parent answer it
        // depends on.
        assertEquals("Damaged", question.getChildren().get(0).getDependableAnswer());
        // Stage 0 counts as unfinished, since nothing in the test answers its questions.
        assertEquals(0, source.getNextUnfinishedStageIndex(0));
    }
}
