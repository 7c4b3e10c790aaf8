package pl.solrora.ysh2.room;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.solmeno.id3.sdk.data.Room;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import pl.solrora.ysh2.R;

/**
 * Klasa reprezentujaca ikone pokoju. Zawiera mapowanie numerow ikon na zasoby drawable,
 * w wersji zwyklej i alternatywnej.
 */
public class RoomIcon extends Pair<Integer, Drawable> {

    /**
     * Both maps use the same keys, so the alternative flag changes only the drawable variant,
     * never which numbers are recognized.
     */
    private static final HashMap<Short, Integer> ICONS_RESOURCE_MAP = createIconsResMap();
    private static final HashMap<Short, Integer> ALT_ICONS_RESOURCE_MAP = createAltIconsResMap();

    private static HashMap<Short, Integer> createAltIconsResMap() {
        HashMap<Short, Integer> map = new HashMap<>();
        map.put((short) 11, R.drawable.room_coffee_inv);
        map.put((short) 12, R.drawable.room_cooking_inv);
        map.put((short) 13, R.drawable.room_utensils_inv);
        map.put((short) 14, R.drawable.room_sun_inv);
        map.put((short) 21, R.drawable.room_bookshelf_inv);
        map.put((short) 22, R.drawable.room_couch_inv);
        map.put((short) 23, R.drawable.room_tv_inv);
        map.put((short) 31, R.drawable.room_game_inv);
        map.put((short) 41, R.drawable.room_stairs_inv);
        map.put((short) 51, R.drawable.room_garage_inv);
        map.put((short) 52, R.drawable.room_bower_inv);
        map.put((short) 53, R.drawable.room_floor1_inv);
        map.put((short) 54, R.drawable.room_floor2_inv);
        map.put((short) 61, R.drawable.room_bowl_inv);
        map.put((short) 62, R.drawable.room_flowers_inv);
        map.put((short) 63, R.drawable.room_sprinkler_inv);
        map.put((short) 64, R.drawable.room_tools_inv);
        map.put((short) 71, R.drawable.room_bath_inv);
        map.put((short) 72, R.drawable.room_shower_inv);
        map.put((short) 73, R.drawable.room_wc_inv);
        map.put((short) 81, R.drawable.room_pool_inv);
        map.put((short) 91, R.drawable.room_moon_inv);

        return map;
    }

    private static HashMap<Short, Integer> createIconsResMap() {
        HashMap<Short, Integer> map = new HashMap<>();
        map.put((short) 11, R.drawable.room_coffee);
        map.put((short) 12, R.drawable.room_cooking);
        map.put((short) 13, R.drawable.room_utensils);
        map.put((short) 14, R.drawable.room_sun);
        map.put((short) 21, R.drawable.room_bookshelf);
        map.put((short) 22, R.drawable.room_couch);
        map.put((short) 23, R.drawable.room_tv);
        map.put((short) 31, R.drawable.room_game);
        map.put((short) 41, R.drawable.room_stairs);
        map.put((short) 51, R.drawable.room_garage);
        map.put((short) 52, R.drawable.room_bower);
        map.put((short) 53, R.drawable.room_floor1);
        map.put((short) 54, R.drawable.room_floor2);
        map.put((short) 61, R.drawable.room_bowl);
        map.put((short) 62, R.drawable.room_flowers);
        map.put((short) 63, R.drawable.room_sprinkler);
        map.put((short) 64, R.drawable.room_tools);
        map.put((short) 71, R.drawable.room_bath);
        map.put((short) 72, R.drawable.room_shower);
        map.put((short) 73, R.drawable.room_wc);
        map.put((short) 81, R.drawable.room_pool);
        map.put((short) 91, R.drawable.room_moon);

        return map;
    }

    public RoomIcon(Context context, short picNo) {
        // first holds the icon number widened to int. second holds its drawable.
        super((int) picNo, getDrawable(context, picNo));
    }

    public Drawable getDrawable() {
        return second;
    }

    /**
     * Metoda statyczna, wczytuje w postaci Drawable ikone pokoju o podanym picName.
     *
     * @param picName numer ikony pokoju zapisany jako tekst
     * @return Drawable z ikona
     */
    public static Drawable getDrawable(Context context, String picName) {
        // Null text or text with any non-digit character, including a sign, maps to 0, which
        // resolves to the bookshelf fallback.
        return getDrawable(context, picName != null && picName.matches("\\d+") ? Short.parseShort(picName) : 0);
    }

    /**
     * Metoda statyczna, wczytuje w postaci Drawable ikone pokoju o podanym picNo.
     *
     * @param picNo indeks ikony
     * @return Drawable z ikona
     */
    public static Drawable getDrawable(Context context, short picNo) {

        return ContextCompat.getDrawable(context, getIconResourceId(picNo));
    }

    /**
     * Metoda statyczna, wczytuje w postaci Drawable ikone dla podanego pokoju (room).
     *
     * @param room obiekt pokoju
     * @return Drawable z ikona
     */
    public static Drawable getDrawable(Context context, Room room) {
        return getDrawable(context, getIconNumber(room));
    }

    /**
     * Zwraca indeks ikony wyciagniety z pokoju
     *
     * @param room pokoj
     * @return indeks ikony, 0 gdy pokoj nie ma ustawionego logo
     */
    public static short getIconNumber(Room room) {
        // As in the String overload, a null logo or one that is not all digits (a widget keeps a
        // missing logo as "null") maps to 0.
        return (short) (room.getLogo() != null && room.getLogo().matches("\\d+") ? Short.parseShort(room.getLogo()) : 0);
    }

    /**
     * Zwraca id zasobu ikony (np R.drawable.room_bookshelf) wczytane z mapy zasobow
     *
     * @param picNo indeks ikony
     * @return id zasobu
     */
    public static int getIconResourceId(short picNo) {
        return getIconResourceId(picNo, false);
    }

    /**
     * Zwraca id zasobu ikony (np R.drawable.room_bookshelf) wczytane z mapy zasobow
     *
     * @param picNo  indeks ikony
     * @param alter czy pobrac alternatywna wersje ikony
     * @return id zasobu
     */
    public static int getIconResourceId(short picNo, boolean alter) {
        HashMap<Short, Integer> iconsMap = alter ? ALT_ICONS_RESOURCE_MAP : ICONS_RESOURCE_MAP;
        // Any number missing from the map, 0 included, falls back to room_bookshelf or its
        // alternative variant.
        return iconsMap.containsKey(picNo) ? iconsMap.get(picNo) : (alter ? R.drawable.room_bookshelf_inv : R.drawable.room_bookshelf);
    }

    /**
     * Zwraca id zasobu ikony (np R.drawable.room_bookshelf) wczytane z mapy zasobow
     *
     * @param room pokoj
     * @return id zasobu
     */
    public static int getIconResourceId(Room room) {
        return getIconResourceId(room, false);
    }

    /**
     * Zwraca id zasobu ikony (np R.drawable.room_bookshelf) wczytane z mapy zasobow
     *
     * @param room  pokoj
     * @param alter czy pobrac alternatywna wersje ikony
     * @return id zasobu
     */
    public static int getIconResourceId(Room room, boolean alter) {
        return getIconResourceId(getIconNumber(room), alter);
    }

    /**
     * Zwraca mape z rozpoznawalnymi ikonami.
     *
     * @return mapa picNo => resourceIcon
     */
    public static HashMap<Short, Integer> getResourcesMap() {
        // The live static map is returned, so changes by a caller affect every lookup.
        return ICONS_RESOURCE_MAP;
    }

    public static ArrayList<RoomIcon> getIconsList(Context context) {
        ArrayList<RoomIcon> list = new ArrayList<>();

        // Keys are sorted ascending so the list order matches getPicNoByOrder.
        ArrayList<Short> keys = new ArrayList<>(getResourcesMap().keySet());
        Collections.sort(keys);

        for (Short picNo : keys) {
            list.add(new RoomIcon(context, picNo));
        }

        return list;
    }

    /**
     * orderNo indexes the ascending key list and must be in 0..size-1. Example: 0 gives 11, 3
     * gives 14 and 4 gives 21.
     */
    public static short getPicNoByOrder(int orderNo) {
        ArrayList<Short> keys = new ArrayList<>(getResourcesMap().keySet());
        Collections.sort(keys);
        return keys.get(orderNo);
    }
}
