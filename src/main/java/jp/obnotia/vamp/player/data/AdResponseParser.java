/*
 * Turns one reply body into a call to onRedirect, onSuccess or onFailure. parse decides by the
 * first character and the shape of the DOM. readInLine and readLinear copy the InLine data into a
 * fresh AdInfo and its VastAd, while the small helpers walk direct children only. The listener
 * must be set before parse, and the parsed ad stays in a field for getAd.
 */
package jp.obnotia.vamp.player.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.vast.Creative;
import jp.obnotia.vamp.player.vast.VastAd;

/**
 * Reads an ad server reply. A bare URL, or a VAST Wrapper's VASTAdTagURI, is a redirect; the first
 * InLine ad of a VAST document becomes an AdInfo (media files, companions as end cards) with its
 * VastAd filled (ad system, impressions, errors, tracking by event name, progress offsets, click
 * through and click tracking). No ad, or a reply that is neither, fails with SERVER_ERROR; an ad
 * without media files fails with FILE_NOT_FOUND.
 */
public final class AdResponseParser {
    private Listener listener;
    private AdInfo ad;

    public interface Listener {
        void onRedirect(URL url);

        void onSuccess(AdResponseParser parser);

        void onFailure(AdResponseParser parser, VAMPPlayerError error, String message);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The parsed ad; null before an InLine ad was read. */
    public AdInfo getAd() {
        return ad;
    }

    public void parse(String body) {
        // A null body is treated as empty. Anything not starting with '<' is taken as a redirect
        // URL, and text that is not a valid URL throws and ends in onFailure.
        String text = body == null ? "" : body.trim();
        try {
            if (!text.startsWith("<")) {
                listener.onRedirect(new URL(text));
                return;
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text)));
            // Only the root's first Ad child is read. With no Ad, both lookups below get a null
            // parent and yield null, giving "no ad".
            Element adElement = first(doc.getDocumentElement(), "Ad");
            Element wrapper = first(adElement, "Wrapper");
            Element inLine = first(adElement, "InLine");
            // Wrapper is checked before InLine, so an Ad holding both redirects. A Wrapper without
            // VASTAdTagURI passes null to URL, which throws, and the catch reports SERVER_ERROR.
            if (wrapper != null) {
                listener.onRedirect(new URL(text(first(wrapper, "VASTAdTagURI"))));
            } else if (inLine == null) {
                listener.onFailure(this, VAMPPlayerError.SERVER_ERROR, "no ad");
            } else {
                readInLine(adElement.getAttribute("id"), inLine);
                // The ad stays in the field even on this failure, so getAd still returns it.
                if (ad.getMediaFiles().isEmpty()) {
                    listener.onFailure(this, VAMPPlayerError.FILE_NOT_FOUND, "no media file");
                } else {
                    listener.onSuccess(this);
                }
            }
        } catch (Exception e) {
            // XML errors, malformed URLs and any other exception all end here. The message may be
            // the text "null".
            listener.onFailure(this, VAMPPlayerError.SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Builds a new AdInfo on each call, replacing any earlier one; for example, id "ad-12_3"
     * becomes "ad123". Each Creative element gets its own Creative. Any creative holding a Linear
     * becomes the VastAd's creative, so with several the last one wins, while the media files and
     * tracking of all of them add up.
     */
    private void readInLine(String id, Element inLine) throws MalformedURLException {
        // The identifier names a cache directory, so only letters and digits are kept.
        ad = new AdInfo(id.replaceAll("[^A-Za-z0-9]", ""));
        VastAd vast = ad.getVastAd();
        vast.setAdSystem(text(first(inLine, "AdSystem")));
        addUrls(inLine, "Impression", vast.getImpressionUrls());
        addUrls(inLine, "Error", vast.getErrorTrackingUrls());
        for (Element c : children(first(inLine, "Creatives"), "Creative")) {
            Creative creative = new Creative();
            vast.getCreatives().add(creative);
            Element linear = first(c, "Linear");
            if (linear != null) {
                vast.setCreative(creative);
                readLinear(linear, vast);
            }
            for (Element companion : children(first(c, "CompanionAds"), "Companion")) {
                // Size attributes that are missing or not integers become 0, and only
                // renderingMode "end-card" marks a companion as preferred. The same object goes
                // into both the AdInfo's end cards and the VastAd's companions.
                Endcard endcard = new Endcard(number(companion, "width"), number(companion, "height"),
                        text(first(companion, "StaticResource")), text(first(companion, "CompanionClickThrough")),
                        text(first(companion, "IFrameResource")), "end-card".equals(companion.getAttribute("renderingMode")));
                ad.getEndcards().add(endcard);
                vast.getCompanions().add(endcard);
            }
        }
    }

    private void readLinear(Element linear, VastAd vast) throws MalformedURLException {
        for (Element m : children(first(linear, "MediaFiles"), "MediaFile")) {
            String url = text(m);
            // MediaFile elements without text are skipped, but text that is not a valid URL aborts
            // the whole parse.
            if (url != null) {
                ad.getMediaFiles().add(new MediaFile(new URL(url), m.getAttribute("type"), number(m, "width"), number(m, "height")));
            }
        }
        for (Element t : children(first(linear, "TrackingEvents"), "Tracking")) {
            String url = text(t);
            String event = t.getAttribute("event");
            if (url == null) {
                continue;
            }
            if ("progress".equals(event)) {
                // The offset text is stored as written, such as "00:00:05" or "25%", and is not
                // parsed here.
                vast.getProgressEvents().add(new VastAd.ProgressEvent(t.getAttribute("offset"), new URL(url)));
            } else {
                // URLs are grouped per event name, with the list created on first use, so repeated
                // Tracking elements of one event are all kept.
                if (!vast.getTrackingUrls().containsKey(event)) {
                    vast.getTrackingUrls().put(event, new ArrayList<URL>());
                }
                vast.getTrackingUrls().get(event).add(new URL(url));
            }
        }
        // A missing VideoClicks leaves the click-through null and adds no click tracking, because
        // the helpers accept a null parent.
        Element clicks = first(linear, "VideoClicks");
        vast.setClickThroughUrl(text(first(clicks, "ClickThrough")));
        addUrls(clicks, "ClickTracking", vast.getClickTrackingUrls());
    }

    private static void addUrls(Element parent, String tag, ArrayList<URL> urls) throws MalformedURLException {
        for (Element e : children(parent, tag)) {
            if (text(e) != null) {
                urls.add(new URL(text(e)));
            }
        }
    }

    /** Direct child elements of the given name; none for a null parent. */
    private static ArrayList<Element> children(Element parent, String tag) {
        ArrayList<Element> list = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                // getNodeName is the qualified name, so a prefixed tag such as "vast:Ad" would not
                // match.
                if (n instanceof Element && tag.equals(n.getNodeName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static Element first(Element parent, String tag) {
        ArrayList<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Trimmed text of the element; null when there is no element or no text. */
    private static String text(Element e) {
        // getTextContent joins the text of all descendants, and content that is only whitespace
        // counts as none.
        String s = e == null ? null : e.getTextContent().trim();
        return s == null || s.length() == 0 ? null : s;
    }

    private static int number(Element e, String attribute) {
        try {
            // A missing attribute, or one such as "640px", fails to parse and yields 0.
            return Integer.parseInt(e.getAttribute(attribute).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
