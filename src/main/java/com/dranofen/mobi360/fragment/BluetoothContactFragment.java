/*
 * Pulls the chosen device's phone book over a Bluetooth PBAP client session, writes the usable
 * entries to one .vcf file and offers to open the import screen with that file. onCreateView opens
 * the session. handleMessage receives the client's events: on connect it requests the phone book,
 * and on completion it disconnects and passes the entries to saveContacts. saveContacts builds and
 * writes the cards on a background thread, then posts the result text and dialog back through the
 * handler made in onCreate. setDevice must be called before the view is created, since
 * connectToDevice reads the device name at once.
 */
package com.dranofen.mobi360.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.client.pbap.BluetoothPbapClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntry.PhoneData;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.activity.BtPhoneBookTransferActivity;
import com.dranofen.mobi360.activity.ImportContactActivity;
import com.dranofen.mobi360.data.Contact;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.ResourceUtil;
import com.dranofen.mobi360.util.StorageUtils;
import com.vcard.util.VCardProcessor;
import com.zxon.mybluetoothdemo.util.BluetoothUtils;

import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BluetoothContactFragment extends Fragment implements Handler.Callback {

    /**
     * Supplied by setDevice before the fragment is shown; every status message and the output file
     * name read its name.
     */
    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created at most once per fragment instance by connectToDevice and disconnected either when
     * the pull is done or in onDestroy.
     */
    private BluetoothPbapClient connection;
    /**
     * Set only by EVENT_SESSION_CONNECTED, so a disconnect event can tell a session that never
     * opened from one closed after the pull.
     */
    private boolean connected;
    private TextView statusText;
    private ProgressBar progressBar;
    private RelativeLayout backLayout;
    private TextView doneButton;
    /**
     * Reassigned on the background thread by each saveContacts run and read again on the main
     * thread for the count shown in the dialog.
     */
    private List<VCard> contacts;
    private Handler handler;

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so work posted to it from the background save
        // runs on the UI thread.
        handler = new Handler();
        bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent  data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches startActivityForResult in showImportDialog; the result code is
        // ignored, so Done appears however the import screen closed.
        if(requestCode == 1) {
            // From import contact activity
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bt_contact_transfer, container, false);
        progressBar = view.findViewById(R.id.img_connecting);
        statusText = view.findViewById(R.id.text_connecting_status);
        backLayout = view.findViewById(R.id.btn_title_back);
        doneButton = view.findViewById(R.id.btn_bt_done);

        // The views must be bound first, because connectToDevice writes to statusText straight
        // away.
        connectToDevice();
        setupDoneButton();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The phone book connection ends with the screen, whether or not the pull finished.
        if(connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Done simply closes the hosting activity; it stays hidden until the import screen returns.
     */
    private void setupDoneButton() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BluetoothContactFragment.this.getActivity() != null) {
                    BluetoothContactFragment.this.getActivity().finish();
                }
            }
        });
    }

    /**
     * Needs a host of type BtPhoneBookTransferActivity, since the click casts getActivity() to it.
     */
    public void setupBackButton() {
        if(backLayout != null) {
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BtPhoneBookTransferActivity)getActivity()).goBack();
                }
            });
        }
    }

    private void connectToDevice() {
        statusText.setText(ResourceUtil.getStringWithArgs(getActivity(), R.string.bt_connecting_to_device,
                device.getName()));
        // A view recreated for the same fragment instance, for example on return from the back
        // stack, reuses the existing session instead of opening a second one.
        if(connection == null) {
            connected = false;
            // A Handler built with this fragment as callback sends every client event to
            // handleMessage on the main thread's looper.
            connection = new BluetoothPbapClient(bluetoothAdapter, device, new Handler(this));
            connection.connect();
            Logger.debug("connectToBluetoothDevice DONE");
        }
    }

    private void saveContacts(final List<VCardEntry> entries) {
        // Building the cards and writing the file happen off the UI thread; only the final view
        // updates go back through handler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                contacts = new ArrayList<>();
                VCard card;
                for(VCardEntry entry: entries) {
                    // Entries whose getPhoneList() is null are dropped, so they are not written and do
                    // not count toward hasContacts.
                    if(entry.getPhoneList() != null) {
                        card = new VCard();
                        StructuredName structuredName = new StructuredName();
                        structuredName.setFamily(entry.getNameData().getFamily());
                        structuredName.setGiven(entry.getNameData().getGiven());
                        structuredName.getAdditionalNames().add(entry.getNameData().getMiddle());
                        structuredName.getPrefixes().add(entry.getNameData().getPrefix());
                        card.setStructuredName(structuredName);

                        card.setFormattedName(entry.getDisplayName());

                        List<PhoneData> contactNumbers = entry.getPhoneList();
                        // Example: an entry with a mobile number, a home number and a work number
                        // gets one CELL and one HOME number. An entry whose numbers are all of
                        // other types still gets a card with only its names, and it still counts
                        // as a contact.
                        if(entry.getPhoneList() != null) {
                            for (PhoneData number : contactNumbers) {
                                // Numbers with empty text are skipped. Only mobile and home numbers
                                // are kept, and any other type is left off the card.
                                if (!TextUtils.isEmpty(number.getNumber())) {
                                    if(number.getType() == Phone.TYPE_MOBILE) {
                                        card.addTelephoneNumber(number.getNumber(), TelephoneType.CELL);
                                    } else if(number.getType() == Phone.TYPE_HOME) {
                                        card.addTelephoneNumber(number.getNumber(), TelephoneType.HOME);
                                    }
                                }
                            }
                        }
                        VCardProcessor.process(card);
                        contacts.add(card);
                    }
                }
                File saveDirectory = StorageUtils.getSubStorageDir("contact");
                final String deviceName = device.getName();
                // Spaces and both slash characters become underscores, so a device named "My
                // Car/Kit" gives bluetooth_contact_My_Car_Kit.vcf in the "contact" storage folder.
                String fileNamePart = deviceName.replace(" ", "_")
                        .replace("/", "_")
                        .replace("\\", "_");
                final File file = new File(saveDirectory,"bluetooth_contact_" + fileNamePart + ".vcf");
                Contact.writeVCardsToFile(contacts, file);
                // Taken on the background thread before posting, so the UI branch only reads a
                // settled flag.
                final boolean hasContacts = contacts.size() > 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A screen left while the cards were written shows nothing; the file stays.
                        if(getActivity() == null) {
                            return;
                        }
                        if(hasContacts) {
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setText(ResourceUtil.getStringWithArgs(getActivity(),
                                    R.string.bt_get_contact_via_bluetooth_success, device.getName()));
                            showImportDialog(file, deviceName, contacts.size());
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setText(ResourceUtil.getStringWithArgs(getActivity(),
                                    R.string.bt_no_contact_from_bluetooth_devices, device.getName()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Shown only when at least one card was saved. OK opens ImportContactActivity with the file's
     * absolute path under the extra key below, and Cancel goes back a screen.
     */
    private void showImportDialog(final File file, String deviceName, int contactQuantity) {
        String message = ResourceUtil.getStringWithArgs(getActivity(), R.string.bt_got_contacts_from_import_them_now,
                contactQuantity, deviceName);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user must choose OK or Cancel and cannot dismiss the dialog by
        // touching outside it.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), ImportContactActivity.class);
                        intent.putExtra("com.dranofen.mobi360.activity.extra_string_file_path", file.getAbsolutePath());
                        startActivityForResult(intent, 1);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ((BtPhoneBookTransferActivity)getActivity()).goBack();
                    }
                });
        Dialog alert = builder.create();
        // Any exception thrown while showing the dialog is caught and dropped, and the success
        // text stays on screen.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false for every event. Nothing else is done for EVENT_PULL_PHONE_BOOK_SIZE_DONE but
     * logging its arguments.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BluetoothPbapClient.EVENT_SESSION_CONNECTED:
                Logger.debug("EVENT_SESSION_CONNECTED");
                connected = true;
                // The text update is queued on the view and skipped if the fragment has since left
                // its activity.
                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null) {
                            return;
                        }
                        statusText.setText(ResourceUtil.getStringWithArgs(getActivity(), R.string.bt_getting_contact_from_device,
                                device.getName()));
                    }
                });
                // "telecom/pb.vcf" is the PBAP path of the device's main phone book.
                connection.pullPhoneBook("telecom/pb.vcf");
                break;
            case BluetoothPbapClient.EVENT_SESSION_DISCONNECTED:
                Logger.debug("EVENT_SESSION_DISCONNECTED, connect success before? " + connected);
                // The disconnect that follows a finished pull arrives with connected already true,
                // so only a session that never opened shows the failure text.
                if(!connected) {
                   final String deviceName = device.getName();
                   handler.post(new Runnable() {
                       @Override
                       public void run() {
                           if(getActivity() == null) {
                               return;
                           }
                           progressBar.setVisibility(View.INVISIBLE);
                           statusText.setText(ResourceUtil.getStringWithArgs(getActivity(),
                                   R.string.bt_get_contact_via_bluetooth_fail, deviceName));
                       }
                   });
                }
                break;
            case BluetoothPbapClient.EVENT_PULL_PHONE_BOOK_SIZE_DONE:
                Logger.debug("EVENT_PULL_PHONE_BOOK_SIZE_DONE, arg1? " + msg.arg1 + ", arg2? " + msg.arg2);
                break;
            case BluetoothPbapClient.EVENT_PULL_PHONE_BOOK_DONE:
                Logger.debug("EVENT_PULL_PHONE_BOOK_DONE");
                // The session closes as soon as the entries arrive; its disconnect event then hits
                // the branch above with connected true.
                connection.disconnect();
                // Unchecked cast of msg.obj. A null result counts as an empty phone book.
                List<VCardEntry> entries = (List<VCardEntry>) msg.obj;
                Logger.debug("VCard entry list size? " + (entries != null? entries.size() : 0));
                saveContacts(entries != null ? entries : new ArrayList<VCardEntry>());
                break;
        }
        return false;
    }

}
