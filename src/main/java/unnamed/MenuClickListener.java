package unnamed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import ru.calrafen.app.MainActivity;

/**
 * The ⋮ menu. It offers only what the app already has: loading the page again (as the error
 * screen's retry) and the two settings screens the controller shows.
 */
public final class MenuClickListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public final Button anchor;

    public MenuClickListener(MainActivity activity, Button anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    @Override
    public final void onClick(View v) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(Menu.NONE, 0, 0, "Обновить страницу");
        menu.getMenu().add(Menu.NONE, 1, 1, "Вход по PIN и отпечатку");
        menu.getMenu().add(Menu.NONE, 2, 2, "Техническая диагностика");
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == 0) new ButtonClickListener(0, activity).onClick(anchor);
        else if (item.getItemId() == 1) activity.pageController.showPinSettings();
        else activity.pageController.showDiagnosticsSettings();
        return true;
    }
}
