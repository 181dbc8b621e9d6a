/*
 * Turns an XML feed stream into a list of FeedEntry objects. parseFeed builds a DOM document,
 * checks the root element name and hands the root to the Atom or RSS walker. Each walker finds
 * every entry or item element and fills one FeedEntry from its direct children, matching child
 * names without regard to case. Any failure while parsing or reading a child surfaces as a
 * RuntimeException wrapping the cause.
 */
package com.sydarel.feed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An ATOM and RSS feed parser.
 * 
 */
public final class FeedParser {
	
	final String atomEntryTag="entry";
	final String atomLinkTag="link";
	final String atomIdTag="id";
	final String atomTitleTag="title";
	final String atomSummaryTag="summary";
	final String atomIssuedTag="issued";
	final String atomPublishedTag="published";
	final String atomAuthorTag="author";
	final String atomNameTag="name";
	final String atomEmailTag="email";
	
	final String rssItemTag="item";
	final String rssLinkTag="link";
	final String rssGuidTag="guid";
	final String rssTitleTag="title";
	final String rssDescriptionTag="description";
	final String rssPubDateTag="pubdate";
	final String rssAuthorTag="author";
	final String rssCreatorTag="dc:creator";
	
	
	/**
	 * Returns a raw List of FeedEntry. A root other than feed or rss gives an empty list, not an
	 * error.
	 */
	public static List parseFeed(InputStream inputStream) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities where it supports that
		try {
			// Each setFeature call can throw on its own. Because the three calls share one try, a
			// failure on one skips the ones after it.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		Element root;
		List entries=new ArrayList();
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inputStream);
			root = document.getDocumentElement();
			
			// Root names are compared ignoring case, so FEED or Rss also match.
			if (root.getNodeName().equalsIgnoreCase("feed"))
				entries = FeedParser.parseAtom(root);
			else
				if (root.getNodeName().equalsIgnoreCase("rss"))
					entries = FeedParser.parseRss(root);
			
			return entries;
		}
		catch(Exception e) {
			// Stream, configuration and XML errors are rethrown as RuntimeException.
			// RuntimeExceptions from the walkers are wrapped a second time.
			throw new RuntimeException(e);
		}
	}

	/***
	 * Parse ATOM feed
	 */
	private static List parseAtom(Element feed) {
		List entries=new ArrayList();
		
		try {
			// getElementsByTagName searches all descendants by exact, case-sensitive name, unlike
			// the case-insensitive child checks below.
			NodeList nl = feed.getElementsByTagName("entry");

			for (int i = 0; i < nl.getLength(); i++) {
				FeedEntry entry = new FeedEntry();
				Node entryNode = nl.item(i);
				// Child lists include text nodes, such as whitespace between tags, whose names
				// match no branch. When a tag repeats, for example several link elements, the last
				// one wins.
				NodeList childNodes = entryNode.getChildNodes();
				
				for (int j=0; j<childNodes.getLength(); j++) {
					Node node = childNodes.item(j);
					String nodeName = node.getNodeName();
					
					if (nodeName.equalsIgnoreCase("title")) {
						// An empty title has no child and gives "" instead of failing.
						entry.setTitle(node.getFirstChild() == null ? "" : node.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("id"))
						entry.setId(node.getFirstChild().getNodeValue());
					else if (nodeName.equalsIgnoreCase("link"))
						entry.setLink(node.getAttributes().getNamedItem("href").getNodeValue());
					else if (nodeName.equalsIgnoreCase("summary")) {
						// Concatenates the text of every child, so markup inside the summary is
						// flattened into plain text.
						StringBuilder summary = new StringBuilder();
						NodeList summaryNodes = node.getChildNodes();
						for (int k=0; k<summaryNodes.getLength(); k++)
							summary.append(summaryNodes.item(k).getTextContent());
						entry.setDescription(summary.toString());
					}
					else if (nodeName.equalsIgnoreCase("issued"))
						entry.setIssuedDate(node.getFirstChild().getNodeValue());
					else if (nodeName.equalsIgnoreCase("published"))
						entry.setPublishedDate(node.getFirstChild().getNodeValue());
					else if (nodeName.equalsIgnoreCase("author")) {
						// Only name and email directly under author are read.
						NodeList authorNodes = node.getChildNodes();
						for (int k=0; k<authorNodes.getLength(); k++) {
							Node authorNode = authorNodes.item(k);
							String authorNodeName = authorNode.getNodeName();
							if (authorNodeName.equalsIgnoreCase("name"))
								entry.setName(authorNode.getFirstChild().getNodeValue());
							else if (authorNodeName.equalsIgnoreCase("email"))
								entry.setEmail(authorNode.getFirstChild().getNodeValue());
						}
					}
				}
				entries.add(entry);
			}
			return entries;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/***
	 * 
	 * Parse RSS feed
	 */
	private static List parseRss(Element feed) {
		// Follows the same walk as parseAtom using RSS element names. Dates are parsed with the
		// RFC 822 format.
		List entries=new ArrayList();
		
		try {
			NodeList nl = feed.getElementsByTagName("item");
			
			for (int i = 0; i < nl.getLength(); i++) {
				FeedEntry entry = new FeedEntry();
				Node entryNode = nl.item(i);
				NodeList childNodes = entryNode.getChildNodes();
				
				for (int j=0; j<childNodes.getLength(); j++) {
					Node node = childNodes.item(j);
					String nodeName = node.getNodeName();
					
					if (nodeName.equalsIgnoreCase("title")) {
						entry.setTitle(node.getFirstChild() == null ? "" : node.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("guid"))
						entry.setId(node.getFirstChild().getNodeValue());
					else if (nodeName.equalsIgnoreCase("link"))
						entry.setLink(node.getFirstChild().getNodeValue());
					else if (nodeName.equalsIgnoreCase("description")) {
						StringBuilder description = new StringBuilder();
						NodeList descriptionNodes = node.getChildNodes();
						for (int k=0; k<descriptionNodes.getLength(); k++)
							description.append(descriptionNodes.item(k).getTextContent());
						entry.setDescription(description.toString());
					}
					else if (nodeName.equalsIgnoreCase("pubdate")) {
						entry.setPublishedDateRfc822(node.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("author"))
						entry.setEmail(node.getFirstChild().getNodeValue());
					else if (nodeName.equalsIgnoreCase("dc:creator")) {
						// The factory is not set to be namespace-aware, so getNodeName returns the
						// prefixed name dc:creator.
						entry.setName(node.getFirstChild().getNodeValue());
					}
				}
				entries.add(entry);
			}
			return entries;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
