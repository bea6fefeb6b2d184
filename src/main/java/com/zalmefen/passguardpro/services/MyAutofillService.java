/*
 * Answers Android autofill requests by finding username and password fields on the requesting
 * screen and offering matching login entries from the vault. onFillRequest walks the newest view
 * structure through traverseStructure and traverseNode to collect field ids. It then loads every
 * vault item through VaultManager and keeps the login items tied to the requesting app's package.
 * It returns one dataset per kept item, which fills every username field found with the item's
 * username and every password field with its password.
 */
package com.zalmefen.passguardpro.services;

import android.app.assist.AssistStructure;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.zalmefen.passguardpro.R;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyAutofillService extends AutofillService {

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal,
                               FillCallback callback) {
        
        List<FillContext> contexts = request.getFillContexts();
        // Only the last fill context is read, since it holds the structure of the most recent
        // screen in the request.
        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();

        // 1. Traverse structure to find username and password fields
        List<AutofillId> usernameIds = new ArrayList<>();
        List<AutofillId> passwordIds = new ArrayList<>();
        // The requesting activity's package is the key used to match vault items below.
        String packageName = structure.getActivityComponent().getPackageName();

        traverseStructure(structure, usernameIds, passwordIds);

        if (usernameIds.isEmpty() && passwordIds.isEmpty()) {
            // onSuccess(null) tells the framework there is nothing to offer, so no autofill UI
            // appears.
            callback.onSuccess(null);
            return;
        }

        // 2. Fetch relevant items from vault
        VaultManager vaultManager = new VaultManager(this);
        List<VaultItem> allItems = vaultManager.getItems();
        List<VaultItem> matchingItems = new ArrayList<>();

        for (VaultItem item : allItems) {
            // Only items of type 0 are considered; the three checks run in order, so an item is
            // added at most once.
            if (item.getType() == 0) { // Login items
                // Match by package ID
                if (packageName.equals(item.getPackageId())) {
                    matchingItems.add(item);
                }
                // Match by title (a whole dot-separated part of the package name)
                else if (item.getTitle() != null && !item.getTitle().isEmpty()
                        && Arrays.asList(packageName.split("\\.")).contains(item.getTitle().toLowerCase())) {
                    matchingItems.add(item);
                }
                // Match by notes (simple substring match)
                else if (item.getNotes() != null && item.getNotes().contains(packageName)) {
                    matchingItems.add(item);
                }
            }
        }

        if (matchingItems.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        // 3. Build FillResponse with datasets
        FillResponse.Builder responseBuilder = new FillResponse.Builder();
        
        for (VaultItem item : matchingItems) {
            Dataset.Builder datasetBuilder = new Dataset.Builder();

            // RemoteViews needs this app's package to find the layout; each item's row reads
            // "Fill" followed by its title.
            RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_list_item);
            presentation.setTextViewText(R.id.text, "Fill " + item.getTitle());

            // Every detected username field gets the same value, so a screen with two email fields
            // fills both.
            for (AutofillId id : usernameIds) {
                datasetBuilder.setValue(id, AutofillValue.forText(item.getUsername()), presentation);
            }
            for (AutofillId id : passwordIds) {
                datasetBuilder.setValue(id, AutofillValue.forText(item.getPassword()), presentation);
            }
            responseBuilder.addDataset(datasetBuilder.build());
        }

        callback.onSuccess(responseBuilder.build());
    }

    private void traverseStructure(AssistStructure structure, List<AutofillId> usernameIds, List<AutofillId> passwordIds) {
        int nodes = structure.getWindowNodeCount();
        for (int i = 0; i < nodes; i++) {
            AssistStructure.WindowNode windowNode = structure.getWindowNodeAt(i);
            traverseNode(windowNode.getRootViewNode(), usernameIds, passwordIds);
        }
    }

    private void traverseNode(AssistStructure.ViewNode node, List<AutofillId> usernameIds, List<AutofillId> passwordIds) {
        // Hint matching is case-insensitive and substring-based, so a hint such as emailAddress
        // counts as a username. A node with several matching hints is added once per hint.
        String[] hints = node.getAutofillHints();
        if (hints != null) {
            for (String hint : hints) {
                if (hint.toLowerCase().contains("username") || hint.toLowerCase().contains("email")) {
                    usernameIds.add(node.getAutofillId());
                } else if (hint.toLowerCase().contains("password")) {
                    passwordIds.add(node.getAutofillId());
                }
            }
        }

        // Heuristic detection if no hints
        if (hints == null) {
            String idEntry = node.getIdEntry();
            if (idEntry != null) {
                if (idEntry.toLowerCase().contains("username") || idEntry.toLowerCase().contains("login_id")) {
                    usernameIds.add(node.getAutofillId());
                } else if (idEntry.toLowerCase().contains("password")) {
                    passwordIds.add(node.getAutofillId());
                }
            }
        }

        // Recursion visits every child depth-first, so fields nested at any layout depth are
        // found.
        for (int i = 0; i < node.getChildCount(); i++) {
            traverseNode(node.getChildAt(i), usernameIds, passwordIds);
        }
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        callback.onSuccess();
    }
}
