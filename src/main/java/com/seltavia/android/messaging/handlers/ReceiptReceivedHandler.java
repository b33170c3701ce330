package com.seltavia.android.messaging.handlers;

import android.os.AsyncTask;
import android.os.Binder;

import com.seltavia.android.app.ServiceApplication;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.data.ChatDatabase;
import com.seltavia.android.model.Order;
import com.seltavia.android.service.AppService;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class ReceiptReceivedHandler implements ReceiptReceivedListener {

    public final String tag = "ReceiptReceivedHandler";
    ChatDatabase store;
    Message receiptMessage;
    UserCallback callback;
    AppService.LocalBinder binder;

    // Constructor
    public ReceiptReceivedHandler(Binder binder, UserCallback callback) {

        // Set the callback
        this.callback = callback;

        // Initialize the binder as well
        this.binder = (AppService.LocalBinder)binder;

        // Initialize the stores
        store = ChatDatabase.getInstance(ServiceApplication.getAppContext());
    }

    @Override
    public void onReceiptReceived(String from, final String to, String id, Stanza stanza) {

        // Construct the receipt
        Order update = new Order();
        update.setStanzaId(id);

        // Check what the receipt was for
        if (from.equalsIgnoreCase(binder.getConnection().getServiceName())) {
            update.setSent(String.valueOf(true));
            update.setDelivered(String.valueOf(false));
        } else {
            update.setSent(String.valueOf(true));
            update.setDelivered(String.valueOf(true));

            // Construct an "Ok" to the server
            if (stanza instanceof Message) {

                // Construct the receipt
                receiptMessage = new Message();
                receiptMessage.addExtension(new DeliveryReceipt(((Message) stanza).getStanzaId()));
                receiptMessage.setTo(binder.getConnection().getServiceName());
                receiptMessage.setFrom(to);
                receiptMessage.setType(Message.Type.chat);

                // Send the receipt
                try {
                    binder.getConnection().sendStanza(receiptMessage);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Update the message
        new ReceiptTask(update).execute();
    }

    private class ReceiptTask extends AsyncTask<Void, Void, Void> {

        Order message;

        public ReceiptTask(Order message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Save the receipt
            store.saveReceipt(message);

            // Return null
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The receipt is saved, notify the callback
            callback.onResult("Delivery receipt received from either receiver or server.", message);
        }
    }
}
