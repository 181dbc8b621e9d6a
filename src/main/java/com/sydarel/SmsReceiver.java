/*
 * Turns each incoming SMS broadcast into Update objects for RadioMeService while provider type 4
 * is active. The updates are queued with addUpdates, and then the service's speaking thread is
 * started.
 */
package com.sydarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.ArrayList;

final class SmsReceiver extends BroadcastReceiver {
    final RadioMeService service;
    
    SmsReceiver(final RadioMeService service) {
        this.service = service;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Checking the action string keeps any other broadcast delivered here from being parsed as
        // SMS.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            if (service.hasActiveProvider(4)) {
                final Bundle extras = intent.getExtras();
                final ArrayList smsUpdates = new ArrayList();
                // The pdus extra holds one raw byte array per message part, so a multipart SMS
                // yields several updates, one per part.
                final Object[] pdusObjs = ((Object[]) extras.get("pdus"));
                final SmsMessage[] messages = new SmsMessage[pdusObjs.length];
                
                for (int i = 0; i< pdusObjs.length; i++) {
                    
                    messages[i] = SmsMessage.createFromPdu(((byte[])pdusObjs[i]));
                    
                    final Update update = new Update();
                    update.providerType = 4;
                    update.userId = messages[i].getOriginatingAddress();
                    // The sender address fills both userId and userName.
                    update.userName = messages[i].getOriginatingAddress();
                    update.message = messages[i].getMessageBody();
                    update.timeStamp = messages[i].getTimestampMillis();
                    update.priority = 1;
                    
                    smsUpdates.add(update);
                }
                                                
                service.addUpdates(smsUpdates);
                service.startSpeakThread();                            
            }            
        }        
    }
}
