/*
 * Round-trips a Collection, a Media and a MediaBatch through JAXB XML and checks that their maps,
 * lists and nested values come back. The checks cover the collection's image server, the media's
 * metadata and Lps, and the batch's elements with their status, key and dates.
 */
package com.selmevia.inscribe.domain;

import static org.junit.Assert.*;

import com.talrabex.insight.server.SimpleDate;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class JaxbTest {

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		JAXBContext context = JAXBContext.newInstance(object.getClass());
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(object, xml);
		return (T) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
	}

	@Test
	public void collectionKeepsItsSpsMap() throws Exception {
		Collection coll = new Collection(new LunaCollectionId("ACME~maps~101"), "Maps", "/repo");
		coll.addSps(new Sps(2, 1, "jpg", "http://localhost:8080/sps/2", 1));
		Collection back = roundTrip(coll);
		assertEquals(coll.getId(), back.getId());
		assertEquals("Maps", back.getCollectionName());
		assertEquals("http://localhost:8080/sps/2", back.getSpsUrl("jpg", 1, 2));
		assertEquals(1, back.getSpsMap().size());
	}

	@Test
	public void mediaKeepsItsMetadataList() throws Exception {
		Media media = new Media(102, 7, 1, new Lps(3, "ACME~photos~102/3"), "a.jpg");
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("title", "Harbour");
		metadata.put("year", "1850");
		media.setMetadataList(metadata);
		Media back = roundTrip(media);
		assertEquals(metadata, back.getMetadataList());
		assertEquals(7, back.getMediaId());
		assertEquals("ACME~photos~102/3", back.getLps().getLpsValue());
	}

	@Test
	public void batchKeepsItsElements() throws Exception {
		// A null collection is allowed here; only the batch id and its elements are checked.
		MediaBatch batch = new MediaBatch(null, 8, "scans", 1, "/scans");
		batch.setBatchId(12);
		batch.addBatchElement(new MediaBatchElement(1, MediaBatchElement.PROCESSED_SUCCESS, "/scans", "a.tif", -1, "key", new SimpleDate(1580688000000L), null));
		batch.addBatchElement(new MediaBatchElement("/scans", "b.tif"));
		MediaBatch back = roundTrip(batch);
		assertEquals(12, back.getBatchId());
		assertEquals(2, back.getBatchElements().size());
		MediaBatchElement first = back.getBatchElements().get(0);
		assertEquals(1, first.getBatchElementId());
		assertEquals(MediaBatchElement.PROCESSED_SUCCESS, first.getElementStatus());
		assertEquals("key", first.getObjectKey());
		// Compares what get() returns, not the SimpleDate objects themselves.
		assertEquals(new SimpleDate(1580688000000L).get(), first.getProcessedTime().get());
		// The element was built with a null last published time, and it must stay null.
		assertNull(first.getLastPublishedTime());
		// The second element, made with the two-argument constructor, keeps its file name.
		assertEquals("b.tif", back.getBatchElements().get(1).getSrcFileName());
	}
}
