/*
 * Keeps the app's XMPP publish-subscribe state in step with the server: it subscribes to and
 * unsubscribes from nodes, publishes slug items, sets a privacy list and turns incoming items into
 * calls to SlugHandler. Each public method first fetches the current connection from the
 * ChatService and does nothing unless that connection is authenticated. A PubSubManager is cached
 * per connection, so nodes fetched in one call are the same ones that got the item listener in an
 * earlier call. Incoming items arrive either through the item listener on subscribed nodes or
 * through the stanza listener on headline messages, and both paths parse the item XML the same
 * way.
 */
package com.seltavia.android.pubsub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.seltavia.android.app.AppState;
import com.seltavia.android.connection.ChatService;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.network.api.area.AreaApi;
import com.seltavia.android.util.SlugHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.jivesoftware.smackx.shim.packet.Header;
import org.jivesoftware.smackx.shim.packet.HeadersExtension;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles PubSub subscriptions, publishing and incoming item updates over the XMPP connection.
 */
public class PubSubService {
    private final String logTag = "AppPubSub";
    /**
     * Preferences file "Creds", opened in both constructors.
     */
    SharedPreferences prefs;
    /**
     * Set by refreshSubscriptions to the node whose name is the app token followed by "/local".
     */
    Node localNode;
    /**
     * Cached manager, always paired with managerConnection; only managerFor should replace it.
     */
    PubSubManager pubSubManager;
    /**
     * Headline-type message filter used when registerStanzaListener adds the stanza listener.
     */
    MessageTypeFilter headlineFilter;
    Document document;
    /**
     * Added to each node this class subscribes to; it is removed by the same reference, so it must
     * stay the same object for the life of this service.
     */
    ItemEventListener itemListener;
    StanzaListener stanzaListener;
    AreaApi areaApi;
    private Context context;
    private ChatService connectionProvider;
    /**
     * Refreshed from the ChatService at the start of most methods; registerStanzaListener reads
     * whatever value was stored last.
     */
    private XMPPTCPConnection connection;
    private XMPPTCPConnection managerConnection;

    /**
     * Builds both listeners so that parsed slugs go to SlugHandler with a callback that ignores
     * the result.
     */
    public PubSubService(Context context, ChatService cp) {
        this.context = context;
        prefs = context.getSharedPreferences("Creds", Context.MODE_PRIVATE);
        connectionProvider = cp;
        areaApi = new AreaApi(context);

        // Runs for items delivered to nodes that carry this listener, once per publish event.
        itemListener = new ItemEventListener() {
            @Override
            public void handlePublishedItems(ItemPublishEvent items) {

                // Each item is handled on its own, so a failure in one item is caught inside the
                // loop and the rest of the event is still processed.
                for (Item item : (List<Item>) items.getItems()) {
                    try {
                        Document document = parseXml(item.toXML());
                        // Takes the children of the payload element inside the item, for example
                        // slug, header and timestamp under the bumpd element written by
                        // publishBump. A structure other than item, then payload, then fields
                        // throws, and the catch below skips that item.
                        NodeList nodeList = document.getChildNodes().item(0).getChildNodes().item(0).getChildNodes();
                        // Defaults stay in place when a field is absent, so an item without a slug
                        // element is passed on with an empty slug.
                        String slug = "";
                        Long timestamp = 0L;
                        String header = "";
                        // Names are matched case-insensitively, and a repeated element overwrites
                        // the earlier value, so the last one wins.
                        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("slug"))
                                slug = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("header"))
                                header = nodeList.item(nodeIndex).getTextContent();
                            // A non-numeric timestamp throws NumberFormatException; the catch
                            // below then drops the whole item before SlugHandler is called.
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("timestamp"))
                                timestamp = Long.parseLong(nodeList.item(nodeIndex).getTextContent());
                        }

                        // The application context is used here rather than the one passed to the
                        // constructor.
                        new SlugHandler().handle(context.getApplicationContext(), slug, new UserCallback() {
                            @Override
                            public void onResult(String status, Object data) {
                            }
                        });
                    } catch (Exception e) {

                        // Any failure while parsing or handling one item is only printed, and the
                        // loop moves on to the next item.
                        e.printStackTrace();
                    }
                }
            }
        };

        // Reads pubsub events straight from headline messages once registerStanzaListener has
        // added it to the connection, independent of any node listener.
        stanzaListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                EventElement element = packet.getExtension("event",
                        PubSubNamespace.EVENT.getXmlns());
                // Messages without a pubsub event element, or whose event is not an items
                // extension, are left alone.
                if (element == null || !(element.getEvent() instanceof ItemsExtension)) {
                    return;
                }
                ItemsExtension items = (ItemsExtension) element.getEvent();

                // Wraps the raw items the same way a node listener would receive them, including
                // SHIM header values and any delay timestamp on the message.
                ItemPublishEvent<Item> published = new ItemPublishEvent<Item>(
                        items.getNode(), (List<Item>) items.getItems(), extractHeaders(packet),
                        DelayInformationManager.getDelayTimestamp(packet));

                for (Item item : published.getItems()) {
                    try {
                        Document document = parseXml(item.toXML());
                        // Same parsing as in the item listener: the item, then its payload
                        // element, then the payload's field elements.
                        NodeList nodeList = document.getChildNodes().item(0).getChildNodes().item(0).getChildNodes();
                        String slug = "";
                        Long timestamp = 0L;
                        String header = "";
                        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("slug"))
                                slug = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("header"))
                                header = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("timestamp"))
                                timestamp = Long.parseLong(nodeList.item(nodeIndex).getTextContent());

                        }

                        new SlugHandler().handle(context.getApplicationContext(), slug, new UserCallback() {
                            @Override
                            public void onResult(String status, Object data) {
                            }
                        });
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                // Logged once per message, after all of its items, including items that failed.
                Log.d(logTag, "processPacket: 2 " + packet);
            }
        };

        // Cast to MessageTypeFilter so the field keeps its declared type.
        headlineFilter = (MessageTypeFilter) MessageTypeFilter.HEADLINE;
    }

    /**
     * Same as the two-argument constructor, except that every slug handled by either listener
     * reports to the given callback.
     */
    public PubSubService(Context context, ChatService cp, final UserCallback callback) {
        this.context = context;
        prefs = context.getSharedPreferences("Creds", Context.MODE_PRIVATE);
        connectionProvider = cp;
        areaApi = new AreaApi(context);

        itemListener = new ItemEventListener() {
            @Override
            public void handlePublishedItems(ItemPublishEvent items) {

                for (Item item : (List<Item>) items.getItems()) {
                    try {
                        Document document = parseXml(item.toXML());
                        NodeList nodeList = document.getChildNodes().item(0).getChildNodes().item(0).getChildNodes();
                        String slug = "";
                        Long timestamp = 0L;
                        String header = "";
                        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("slug"))
                                slug = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("header"))
                                header = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("timestamp"))
                                timestamp = Long.parseLong(nodeList.item(nodeIndex).getTextContent());

                        }

                        // The caller's callback receives the result of each handled item, so it
                        // may be called several times for one event.
                        new SlugHandler().handle(context.getApplicationContext(), slug, callback);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        };

        stanzaListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                EventElement element = packet.getExtension("event",
                        PubSubNamespace.EVENT.getXmlns());
                if (element == null || !(element.getEvent() instanceof ItemsExtension)) {
                    return;
                }
                ItemsExtension items = (ItemsExtension) element.getEvent();

                ItemPublishEvent<Item> published = new ItemPublishEvent<Item>(
                        items.getNode(), (List<Item>) items.getItems(), extractHeaders(packet),
                        DelayInformationManager.getDelayTimestamp(packet));

                for (Item item : published.getItems()) {
                    try {
                        Document document = parseXml(item.toXML());
                        NodeList nodeList = document.getChildNodes().item(0).getChildNodes().item(0).getChildNodes();
                        String slug = "";
                        Long timestamp = 0L;
                        String header = "";
                        for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("slug"))
                                slug = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("header"))
                                header = nodeList.item(nodeIndex).getTextContent();
                            if (nodeList.item(nodeIndex).getNodeName().toString().equalsIgnoreCase("timestamp"))
                                timestamp = Long.parseLong(nodeList.item(nodeIndex).getTextContent());

                        }

                        // The callback is shared with the item listener, so one item delivered on
                        // both paths reaches it twice.
                        new SlugHandler().handle(context.getApplicationContext(), slug, callback);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
                Log.d(logTag, "processPacket: 2 " + packet);
            }
        };

        headlineFilter = (MessageTypeFilter) MessageTypeFilter.HEADLINE;
    }


    /**
     * Collects the values of the SHIM headers of a stanza.
     *
     * @param message stanza to read the headers from
     * @return the header values, or null if the stanza has no headers extension
     */
    private List<String> extractHeaders(Stanza message) {
        // Reads the SHIM headers extension by its element name and namespace.
        HeadersExtension headersExt = message.getExtension("headers",
                "http://jabber.org/protocol/shim");
        // Stays null when the stanza has no headers extension, and that null is what
        // ItemPublishEvent then receives.
        List<String> addrs = null;
        if (headersExt != null) {
            List<Header> headers = headersExt.getHeaders();
            addrs = new ArrayList<String>(headers.size());
            for (Header header : headers) {
                addrs.add(header.getValue());
            }
        }
        return addrs;
    }

    /**
     * Keeps the item listener on the local node and unsubscribes from every other subscribed node.
     *
     * @return true if all requests succeeded, false otherwise
     */
    private boolean refreshSubscriptions() {

        // Only the three Smack exception types are caught; each is printed and leads to the final
        // false.
        try {
            connection = connectionProvider.getConnection();
            if (connection == null || !connection.isAuthenticated()) {
                return false;
            }
            // Goes through managerFor so that the node objects below are the cached ones holding
            // itemListener, which lets removeItemEventListener find it.
            pubSubManager = managerFor(connection);
            List<Subscription> subscriptions = pubSubManager.getSubscriptions();

            for (Subscription subscription : subscriptions) {
                Node node = pubSubManager.getNode(subscription.getNode());

                // The local node is recognised by name: AppState.getToken() followed by "/local".
                // discoverInfo sends a request to the server for each subscription.
                if (node.discoverInfo().getNode().equals(AppState.getToken() + "/local")) {
                    localNode = pubSubManager.getNode(node.discoverInfo().getNode());
                    // Removing before adding keeps a single copy of the listener even when this
                    // runs several times on the same manager.
                    localNode.removeItemEventListener(itemListener);
                    localNode.addItemEventListener(itemListener);
                } else {

                    // Every subscription other than the local node is dropped, so after a
                    // successful call only the local node stays subscribed.
                    node.unsubscribe(connection.getUser());
                    node.removeItemEventListener(itemListener);
                }
            }
            return true;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        // Reached after any caught exception; subscriptions handled before the failure stay as
        // changed.
        return false;

    }

    /**
     * Gives the manager of the connection, the same one for as long as the connection stays, so that its nodes
     * keep the item listeners added to them and can remove them.
     */
    private PubSubManager managerFor(XMPPTCPConnection connection) {
        // The connections are compared by reference, so a new connection object from the
        // ChatService gets a fresh manager, and listeners held by the old manager's nodes stay
        // with those old nodes.
        if (pubSubManager == null || managerConnection != connection) {
            pubSubManager = new PubSubManager(connection);
            managerConnection = connection;
        }
        return pubSubManager;
    }

    /**
     * Re-attaches the item listener to every subscribed node.
     */

    public void reattachListeners() {
        // Exceptions are printed and end the loop; nodes not reached by then keep their previous
        // listeners.
        try {
            connection = connectionProvider.getConnection();
            if (connection != null && connection.isAuthenticated()) {
                pubSubManager = managerFor(connection);


                List<Subscription> subscriptions = pubSubManager.getSubscriptions();
                for (Subscription subscription : subscriptions) {
                    // Removing first keeps each node at exactly one copy of itemListener when this
                    // runs more than once.
                    pubSubManager.getNode(subscription.getNode()).removeItemEventListener(itemListener);
                    pubSubManager.getNode(subscription.getNode()).addItemEventListener(itemListener);
                }
            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }


    }

    /**
     * Subscribes to a pubsub node
     *
     * @param nodeName name of the node to subscribe to
     * @return true for successful subscription , false otherwise
     */
    public boolean subscribeNode(String nodeName) {
        // Returns false without a request when there is no authenticated connection.
        try {
            connection = connectionProvider.getConnection();
            if (connection != null && connection.isAuthenticated()) {
                pubSubManager = managerFor(connection);
                Node localPubsubNode = pubSubManager.getNode(nodeName);
                // The listener is added before the subscribe request, so it is already in place
                // for the first item, and it stays on the node even if subscribing throws.
                localPubsubNode.addItemEventListener(itemListener);

                // Subscribes the full user address of the connection; a server error is caught
                // below and gives false.
                localPubsubNode.subscribe(connection.getUser());
                return true;
            }

        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Publishes a slug item to the node pubsubServer + "/" + nodeName ("/local" when nodeName is null),
     * subscribing to that node first if needed.
     *
     * @param pubsubServer prefix of the node name
     * @param nodeName     last part of the node name, or null for the local node
     * @param slug         slug to be published
     * @param timestamp    timestamp put into the item
     * @param header       header put into the item
     * @return false if not connected or a request failed, true otherwise
     */
    public boolean publishBump(String pubsubServer, String nodeName, String slug, long timestamp, String header) {

        // Example: pubsubServer "srv" with nodeName "area1" gives "srv/area1"; with nodeName null
        // it gives "srv/local".
        if (nodeName != null) {
            nodeName = "/" + nodeName;
        } else {
            nodeName = "/local";
        }

        Log.d("AppPubSub", "AAA leafNode: " + nodeName);

        String nodeNameLocal = pubsubServer + nodeName;

        // The connection is checked before any request; when it is missing or not authenticated
        // the method falls through to the final false.
        connection = connectionProvider.getConnection();
        boolean subExists = false;
        if (connection != null && connection.isAuthenticated()) {
            Log.d("AppPubSub", "AAA connection is authenticated.");
            pubSubManager = managerFor(connection);

            try {
                // Slug and header are escaped for XML; the timestamp is written as a plain decimal
                // number. The field names match the ones the listeners look for.
                SimplePayload payload = new SimplePayload("bumpd", "pubsub:bumpd:slug", "<bumpd xmlns='pubsub:bumpd:slug'>" +
                        "<slug>" + StringUtils.escapeForXML(slug) + "</slug>" +
                        "<header>" + StringUtils.escapeForXML(header) + "</header>" +
                        "<timestamp>" + timestamp + "</timestamp></bumpd>");

                PayloadItem<SimplePayload> item = new PayloadItem<SimplePayload>(payload);

                // Subscriptions are compared case-insensitively, and only the first match is
                // published to.
                List<Subscription> subscriptions = pubSubManager.getSubscriptions();
                for (Subscription sub : subscriptions) {

                    if (sub.getNode().equalsIgnoreCase(nodeNameLocal)) {
                        subExists = true;
                        Log.d(logTag, "XXX : " + sub.getNode());
                        LeafNode localPubsubNode = (LeafNode) pubSubManager.getNode(sub.getNode());
                        localPubsubNode.publish(item);
                        break;
                    }
                }
                // When no subscription matches, subscribeNode subscribes and adds itemListener;
                // only then is the item published, and a failed subscription returns false without
                // publishing.
                if (subExists == false) {
                    if (subscribeNode(nodeNameLocal)) {
                        Log.d("AppPubSub", "AAA Subscribed to " + nodeName);
                        LeafNode localPubsubNode = (LeafNode) pubSubManager.getNode(nodeNameLocal);
                        localPubsubNode.publish(item);
                    } else {
                        return false;
                    }
                }
                // subExists reads false here when the node had to be subscribed first.
                Log.d("AppPubSub", "AAA nodeNameLocal: " + nodeNameLocal + " isSubscribed: " + subExists);
                return true;

            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

        // Reached when not authenticated or after a caught exception.
        return false;

    }

    /**
     * Creates a privacy list with a single JID rule and makes it the default and active list.
     *
     * @param privacyListName name of the privacy list
     * @param user            Jid of the user/group to which the privacy list is to be applied
     * @param allow           allow / deny list
     * @return true for successfully added , false otherwise
     */
    public boolean createPrivacyList(String privacyListName, String user, boolean allow) {
        connection = connectionProvider.getConnection();

        boolean ret = false;
        if (connection != null && connection.isAuthenticated()) {


            // Holds a single rule for the given JID.
            List<PrivacyItem> items = new Vector<PrivacyItem>();

            // The rule is given order 1; allow true permits the JID and false blocks it.
            items.add(new PrivacyItem(PrivacyItem.Type.jid, user, allow, 1));


            try {
                PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(connection);

                privacyManager.createPrivacyList(privacyListName, items);
                // After the list is created on the server it becomes the default list, then the
                // active list for this session; if a step throws, the steps before it stay done.
                privacyManager.setDefaultListName(privacyListName);
                privacyManager.setActiveListName(privacyListName);

                return true;
            } catch (XMPPException ex) {
                Log.e(logTag, ex.getMessage());
            } catch (SmackException.NotConnectedException e) {
                Log.e(logTag, e.getMessage());
            } catch (SmackException.NoResponseException e) {
                Log.e(logTag, e.getMessage());
            }
        }
        // Holds false whenever the method gets this far, since success returns true inside the
        // try.
        return ret;
    }

    /**
     * Helper function to update local slug subscription
     *
     * @param pubsubserver prefix of the local node name
     * @param fresh        boolean true for new subscription , false for update subscription
     * @return false if a request failed, true otherwise
     */
    public boolean updateLocalSubscription(String pubsubserver, boolean fresh) {
        // Example: "srv" gives "srv/local".
        String nodeName = pubsubserver + "/local";

        try {
            // Fresh path: refreshSubscriptions runs first, so its unsubscribing cannot remove the
            // node subscribed just after it.
            if (fresh == true) {
                if (pubsubserver != null) {
                    boolean refreshed = refreshSubscriptions();
                    // subscribeNode is evaluated first and always runs, so the node is subscribed
                    // even when the refresh failed; the result is true only if both succeeded.
                    return subscribeNode(nodeName) && refreshed;
                }

            } else {
                // Update path: subscribes only when no exact match for the node name is found.
                connection = connectionProvider.getConnection();
                if (connection != null && connection.isAuthenticated()) {
                    pubSubManager = managerFor(connection);


                    List<Subscription> subscriptions = pubSubManager.getSubscriptions();
                    boolean subExists = false;
                    for (Subscription sub : subscriptions) {

                        // Matched with case-sensitive equals, unlike the case-insensitive
                        // comparison in publishBump and isSubscribed.
                        if (sub.getNode().equals(nodeName)) {
                            subExists = true;
                            break;
                        }
                    }
                    if (subExists == false) {
                        return subscribeNode(nodeName);
                    }
                    return true;

                }

            }
            // Reached when fresh is true with a null server or when fresh is false without an
            // authenticated connection; both cases return true.
            return true;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return false;

    }

    /**
     * Register stanza listener to listen for published updates from pubsub
     */
    public void registerStanzaListener() {
        // Uses the connection stored by an earlier call, so some other method of this class must
        // have run with an authenticated connection before this one or nothing is registered.
        if (connection != null && connection.isAuthenticated()) {

            // The listener runs asynchronously for each headline message; calling this again adds
            // it again.
            connection.addAsyncStanzaListener(stanzaListener, headlineFilter);
        }
    }

    /**
     * Unsubscribes from a pubsub node and removes the item listener from it.
     *
     * @param nodeName name of the node
     * @return true if connected and all requests succeeded, false otherwise
     */
    public boolean unsubscribeNode(String nodeName) {
        try {
            connection = connectionProvider.getConnection();
            if (connection != null && connection.isAuthenticated()) {
                pubSubManager = managerFor(connection);


                // getNode runs for each subscription, not only for the matching one.
                List<Subscription> subscriptions = pubSubManager.getSubscriptions();
                for (Subscription sub : subscriptions) {

                    Node node = pubSubManager.getNode(sub.getNode());

                    // Every subscription whose node name matches case-insensitively is dropped,
                    // and true is returned even when none matched.
                    if (sub.getNode().toString().equalsIgnoreCase(nodeName)) {
                        node.unsubscribe(connection.getUser());
                        node.removeItemEventListener(itemListener);
                    }
                }
                return true;

            }
            return false;
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Parses the XML of an item received from the pubsub server.
     *
     * @param xmlString XML text of the item
     * @return the parsed document
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public Document parseXml(String xmlString) throws IOException,
            ParserConfigurationException, SAXException {
        // A new factory is built on each call, so every item is parsed with a separate builder.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With this feature set, documents that contain a DOCTYPE declaration are rejected; if
            // the parser does not know the feature, parsing goes on without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support this feature
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parse errors propagate as SAXException or IOException to the caller; both listeners
        // catch them per item.
        Document doc = builder.parse(new InputSource(new StringReader(xmlString)));
        return doc;
    }

    /**
     * Checks case-insensitively whether the connected user holds a subscription to the named node;
     * returns false when not authenticated, on a caught exception, or when no subscription
     * matches.
     */
    public boolean isSubscribed(String nodeName) {
        connection = connectionProvider.getConnection();
        Log.d(logTag, "Inside isSubscribed 1");
        if (connection != null && connection.isAuthenticated()) {
            Log.d(logTag, "Inside isSubscribed 2");
            pubSubManager = managerFor(connection);

            try {
                List<Subscription> subscriptions = pubSubManager.getSubscriptions();
                // Fetches the subscriptions a second time only to log their count.
                Log.d(logTag, "isSubscribed: iter size: " + pubSubManager.getSubscriptions().size());


                for (Iterator iter = subscriptions.iterator(); iter.hasNext(); ) {

                    Subscription sub = (Subscription) iter.next();
                    Log.d(logTag, "isSubscribed: sub.getNode(): " + sub.getNode());
                    // Returns on the first match without looking at the remaining subscriptions.
                    if (sub.getNode().equalsIgnoreCase(nodeName)) {
                        return true;
                    }
                }

            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

        }

        return false;
    }


}
