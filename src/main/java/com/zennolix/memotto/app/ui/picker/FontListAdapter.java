/*
 * Shows the default font and the fonts held in the font library as list rows, each with a name, a
 * publisher and a status line from FontManager. reloadFonts fills the adapter. getView binds each
 * row and, for every font except id 0, stores the font's id, site Uri and installed flag as tags
 * on a context button. Tapping that button opens a popup menu that either opens the site in a
 * browser or passes the id to the registered Listener as an install or uninstall request.
 */
package com.zennolix.memotto.app.ui.picker;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.LayoutResources;
import com.zennolix.memotto.model.FontInfo;
import com.zennolix.memotto.core.model.FontManager;

import java.util.ArrayList;

public class FontListAdapter extends ArrayAdapter<FontInfo> {

    /**
     * Shared by row binding, the popup's browser action, reloadFonts and saveFontList; created
     * once from the constructor's context.
     */
    private FontManager fontStore;
    private int layoutRes;
    /**
     * Used by getView, which builds each row from layoutRes itself rather than through
     * ArrayAdapter's default binding.
     */
    private LayoutInflater inflater;


    /**
     * Null until setListener is called; while null, install and uninstall menu picks do nothing.
     */
    private Listener listener = null;

    public FontListAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.layoutRes = layoutRes;

        fontStore = new FontManager(context);
    }

    private void notifyInstall(int fontId) {
        Listener l = this.listener;
        if (l != null) {
            l.onInstall(fontId);
        }
    }

    private void notifyUninstall(int fontId) {
        Listener l = this.listener;
        if (l != null) {
            l.onUninstall(fontId);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rebound in full below, so the text, visibility, tags and click
        // listener are set on both branches of the id check; otherwise a row would keep the
        // previous font's button state.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);
        }
        FontInfo font = getItem(position);
        // The status text comes from FontManager rather than from FontInfo, and fills the
        // installed TextView.
        String status = fontStore.getFontStatusText(font);
        TextView tvFontName = (TextView) convertView.findViewById(IdResources.font_name);
        tvFontName.setText(font.getFontName());
        TextView tvPublisherName = (TextView) convertView.findViewById(IdResources.publisher_name);
        tvPublisherName.setText(font.getPublisherName());
        TextView tvInstalled = (TextView) convertView.findViewById(IdResources.installed);
        tvInstalled.setText(status);

        ImageButton ibContext = (ImageButton) convertView.findViewById(IdResources.context_button);
        // Id 0 is treated as the default font, as FontStyle also does, and gets no context menu.
        if (font.getId() == 0) {
            // Default Font
            ibContext.setVisibility(View.INVISIBLE);    // 余白を保つ為
            ibContext.setOnClickListener(null);
        }
        else {
            ibContext.setVisibility(View.VISIBLE);
            // The popup handler reads these three tags back; hasOrder serves as the installed flag
            // that decides which menu item is shown.
            ibContext.setTag(IdResources.tag_font_id, font.getId());
            ibContext.setTag(IdResources.tag_font_site, font.getUri());
            ibContext.setTag(IdResources.tag_font_installed, font.hasOrder());
            ibContext.setOnClickListener(itemClickListener);
        }

        return convertView;
    }

    /**
     * Linear search for the first row whose font id matches. It returns 0 when no row matches,
     * which is also the first row's position, so a miss cannot be told from the first entry.
     */
    public int positionOf(int fontId) {
        int cnt = getCount();
        int index = 0;
        for (int i = 0; i < cnt; i++) {
            FontInfo font = getItem(i);
            if (font.getId() == fontId) {
                index = i;
                break;
            }
        }
        return index;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Integer fontId = (Integer) v.getTag(IdResources.tag_font_id);
            final Uri siteUri = (Uri) v.getTag(IdResources.tag_font_site);
            // The cast unboxes the Boolean stored by getView, which sets this tag on every row
            // that gets this listener.
            boolean installed = (boolean) v.getTag(IdResources.tag_font_installed);
           PopupMenu popup_menu = new PopupMenu(getContext(), v);
            Menu menu = popup_menu.getMenu();
            popup_menu.getMenuInflater().inflate(LayoutResources.popup_font, popup_menu.getMenu());
            MenuItem itemInstall = menu.findItem(IdResources.action_font_install);
            MenuItem itemUninstall = menu.findItem(IdResources.action_font_uninstall);
            // Exactly one of install and uninstall is visible: an installed font offers uninstall,
            // any other offers install. The go-site item keeps the visibility it has in the menu
            // layout.
            if (installed) {
                itemInstall.setVisible(false);
                itemUninstall.setVisible(true);
            }
            else {
                itemInstall.setVisible(true);
                itemUninstall.setVisible(false);
            }
            popup_menu.show();

           // Captures the final fontId and siteUri of the tapped row, so each popup acts on its
           // own font even if the row is later recycled.
           PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == IdResources.action_font_go_site) {
                        fontStore.openInBrowser(siteUri);
                        return true;
                    }
                    if (itemId == IdResources.action_font_install) {
                        notifyInstall(fontId);
                        return true;
                    }
                    if (itemId == IdResources.action_font_uninstall) {
                        notifyUninstall(fontId);
                        return true;
                    }
                    // Returning false leaves other items to the popup's default handling.
                    return false;
                }
            };

            popup_menu.setOnMenuItemClickListener(listener);
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the list from scratch, with the default font always first, followed by the library
     * fonts in the order loadFontList returns them. For example, a library of two fonts yields
     * three rows, with the default at position 0.
     */
    public void reloadFonts() {
        // Default Font
        FontInfo defaultFont = fontStore.getDefaultFont();

        // ライブラリにインストールされているフォントを表示する。
        ArrayList<FontInfo> installedFonts = fontStore.loadFontList();
        // Runs on the loaded list before its fonts are added, so the rows are built from the
        // marked objects.
        fontStore.markInstalledFonts(installedFonts);

        // 表示データを設定
        clear();
        add(defaultFont);
        for (FontInfo installedFont : installedFonts) {
            add(installedFont);
        }
    }

    /**
     * Delegates to FontManager; the rows shown here change only on the next reloadFonts call.
     */
    public void saveFontList(String fontList) {
        fontStore.saveFontList(fontList);
    }

    /**
     * Receives font ids from the popup menu; the adapter itself installs and uninstalls nothing.
     */
    public interface Listener {
        void onUninstall(int fontId);

        void onInstall(int fontId);
    }
}
