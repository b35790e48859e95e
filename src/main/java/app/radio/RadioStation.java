/*
 * Models one radio station both as a row of the radio_sources table and as a Gson-serializable
 * object, and turns it into player metadata. Rows are read in two ways: Companion.queryStations
 * turns each row map from the application database into a station, and the int constructor sets
 * the id and then calls loadFromDatabase. Rows are written through toContentValues, whose column
 * names and 1/0 boolean encoding match what both readers parse. The Companion also builds the
 * fixed starting catalogue, hands it to the database, and supplies comparators for favourite and
 * recommended order. setFavourite is the one member here that saves by itself; the other setters
 * only change fields in memory.
 */
package app.radio;

import android.content.ContentValues;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylerex.skradio.MyApplication;
import com.cylerex.skradio.enums.InfoTypeEnum;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.radio.util.SourceSelection;
import app.radio.util.StreamUrlResolver;
import model.Identifiable;

/**
 * equals and hashCode look only at the own flag and the name. Two objects with the same name and
 * flag count as the same station even when their ids or URLs differ.
 */
public final class RadioStation extends DatabaseEntity implements Identifiable {

    private int id;
    /**
     * The exposed fields are bound to JSON by one- or two-letter names. Renaming one of these
     * strings stops it from matching JSON written with the old name.
     */
    @Expose @SerializedName("l") private String lowQualityUrl;
    @Expose @SerializedName("h") private String highQualityUrl;
    @Expose @SerializedName("w") private String website;
    @Expose @SerializedName("n") private String name;
    /**
     * info carries no Gson annotation. The two public constructors that take URLs fill it with the
     * station name, and setFavourite overwrites it with the name again.
     */
    private String info;
    /**
     * Stored in the info_type column as the integer from InfoTypeEnum.Companion.toCode and read
     * back through fromCode.
     */
    @Expose @SerializedName("it") private InfoTypeEnum infoType;
    @Expose @SerializedName("il") private String infoLink;
    /**
     * favourite, isOwn and favouriteOrder are not exposed to Gson. They persist only through their
     * database columns favourite, is_own and favourite_order.
     */
    private boolean favourite;
    @Expose @SerializedName("r") private boolean recommended;
    /**
     * Sort key for recommendedPositionComparator; smaller values sort first.
     */
    @Expose @SerializedName("p") private int recommendedPosition;
    private boolean isOwn;
    /**
     * Sort key for favourites. setFavourite stores 0 when a favourite is removed and 999 when one
     * is added. So with stations already at orders 1, 2 and 3, a newly added favourite sorts after
     * all of them.
     */
    private int favouriteOrder;
    /**
     * Nullable: the uuid-less constructor passes null, and a row read from the database may hold
     * no value.
     */
    @Expose @SerializedName("u") @Nullable private String uuid;
    /**
     * When false, toMediaMetadata leaves the display icon URI null and never asks
     * StreamUrlResolver for a logo URL.
     */
    @Expose @SerializedName("hl") private boolean hasLogo;
    @Expose @SerializedName("a") private boolean adFree;

    /**
     * Builds a match key from two parts, so two stations share a key only when both their names
     * and their websites normalize to the same text. For example, the same name with a different
     * website gives a different key.
     */
    @NonNull
    @Override
    public String getSearchKey() {
        // StreamUrlResolver decides how each part is normalized; the key is simply the two results
        // joined with no separator.
        return StreamUrlResolver.INSTANCE.normalizeName(this.name) + StreamUrlResolver.INSTANCE.normalizeWebsite(this.website);
    }

    /**
     * The single shared instance through which the query and factory helpers below are reached.
     * Its private constructor keeps it the only one.
     */
    @NonNull
    public static final Companion COMPANION = new Companion();

    /**
     * Holds no state of its own. Each query method reads the database anew, and each comparator
     * call builds a new lambda.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * Subtracts the orders. With orders 2 and 999 the result is -997, so the first station
         * sorts before the second; equal orders give 0 and the two stay tied.
         */
        private static int compareByFavouriteOrder(@NonNull final RadioStation o1, @NonNull final RadioStation o2) {
            return o1.getFavouriteOrder() - o2.getFavouriteOrder();
        }

        /**
         * Same subtraction scheme applied to recommendedPosition. Positions 5 and 3 give 2, so the
         * second station sorts first.
         */
        private static int compareByRecommendedPosition(@NonNull final RadioStation o1, @NonNull final RadioStation o2) {
            return o1.getRecommendedPosition() - o2.getRecommendedPosition();
        }

        /**
         * @return Stations stored in database
         */
        @NonNull
        private List queryStations(final String where, final String[] whereArgs, final String orderBy) {

            // The three arguments go unchanged to the database query on radio_sources. Each
            // returned row comes back as a map from column name to text value.
            @NonNull final List<HashMap<String, String>> list;
            list = MyApplication.COMPANION.database().query("radio_sources", where, whereArgs, orderBy);
            // Stations are appended in the order the query returns rows, so the orderBy argument
            // decides the order of the result.
            @NonNull final List<RadioStation> stations = new ArrayList<>();
            for (@NonNull final HashMap<String, String> map : list) {
                // Numeric and flag columns arrive as text and are parsed. A null or non-numeric
                // value makes Integer.parseInt throw NumberFormatException, which ends the whole
                // query instead of skipping the row.
                final int id = Integer.parseInt(map.get("id_radio_source"));
                final String name = map.get("name");
                final String lowQualityUrl = map.get("url_lq");
                final String highQualityUrl = map.get("url_hq");
                final String website = map.get("website");
                final String info = map.get("info");
                // info_type holds the integer code that toContentValues writes, and fromCode maps
                // it back to the enum.
                final InfoTypeEnum infoType = InfoTypeEnum.Companion.fromCode(Integer.parseInt(map.get("info_type")));
                final String infoLink = map.get("info_link");
                // A flag counts as true only when its text parses to exactly 1; 0 or any other
                // number reads as false.
                final boolean favourite = 1 == Integer.parseInt(map.get("favourite"));
                final boolean recommended = 1 == Integer.parseInt(map.get("recommended"));
                final int recommendedPosition = Integer.parseInt(map.get("recommended_position"));
                final boolean isOwn = 1 == Integer.parseInt(map.get("is_own"));
                final int favouriteOrder = Integer.parseInt(map.get("favourite_order"));
                final String uuid = map.get("uuid");
                final boolean hasLogo = 1 == Integer.parseInt(map.get("has_logo"));
                final boolean adFree = 1 == Integer.parseInt(map.get("is_ad_free"));
                // Uses the private all-fields constructor so the row's own id is kept. The public
                // constructors would leave the id at 0.
                stations.add(new RadioStation(id, name, lowQualityUrl, highQualityUrl, website, info, infoType, infoLink, favourite, recommended, recommendedPosition, isOwn, favouriteOrder, uuid, hasLogo, adFree));
            }
            // When no rows match, the result is an empty list, not null.
            return stations;
        }

        /**
         * Creates the built-in starting catalogue and hands it to the database. Every entry goes
         * through the six-argument constructor, so each has id 0 and is not own, not favourite,
         * not recommended, not ad-free and without a logo, with its name copied into info. Where a
         * station has only one stream, the same URL is passed as both low and high quality, so
         * toMediaMetadata plays it whichever quality is chosen.
         */
        @NonNull
        public final List getBuiltInStations() {
            final List<RadioStation> list;
            // The order of the add calls only sets the order of the list handed to insertAll. The
            // query methods apply their own ORDER BY when the stations are read back.
            list = new ArrayList<>();
            // Arguments per entry are: name, low quality URL, high quality URL, website, uuid, and
            // hasLogo.
            list.add(new RadioStation("Aito Iskelmä", "https://ms-live-aitoiskelma.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-aitoiskelma.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/aitoiskelma", "af4ea9a6-34a2-4d26-929e-b9aeaa4852cd", false));
            list.add(new RadioStation("Ålands Radio", "https://stream.alandsradio.ax/stream.ogg", "https://stream.alandsradio.ax/stream.ogg", "http://www.radiotv.ax/", "c87a1e67-6cdd-46bd-b4f5-1ad33be2de5f", false));
            list.add(new RadioStation("Auran Aallot", "https://stream.bauermedia.fi/auranaallot/auranaallot_64.aac", "https://stream.bauermedia.fi/auranaallot/auranaallot_128.mp3", "http://www.auranaallot.fi/", "755f0ec9-a576-42af-b8fb-eae824ed8c41", false));
            list.add(new RadioStation("Bassoradio", "https://stream.bauermedia.fi/basso/bassoradio_64.aac", "https://stream.bauermedia.fi/basso/bassoradio_64.aac", "http://www.basso.fi/", "302a3a0f-5ea8-463c-aa6e-44c9fe5ea824", false));
            list.add(new RadioStation("Classic Hits", "https://ms-live-classichits.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-classichits.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/classichits", "f45dc7d0-128d-4379-8b18-83f6c3eee4e8", false));
            list.add(new RadioStation("Easy Hits", "https://ms-live-easyhits.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-easyhits.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/easyhits", "473ed24c-99dc-422a-8f71-5eee26b4ca06", false));
            list.add(new RadioStation("Finest FM", "http://212.47.220.188:8000/listen.mp3", "http://212.47.220.188:8000/listen.mp3", "http://finestfm.fi", "320ef482-ddee-49f7-9ca5-77f6e9694e47", false));
            list.add(new RadioStation("Finlandia Costa del Sol", "https://streams.radio.co/s172910a74/listen", "https://streams.radio.co/s172910a74/listen", "http://radiofinlandia.net/", "e4125a86-ba37-42c4-bf26-03bfcd37d86c", false));
            list.add(new RadioStation("Groove FM", "https://ms-live-groove.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-groove.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.groovefm.fi/", "bbb8c535-74fe-4534-aefb-34d060c92d7f", false));
            list.add(new RadioStation("Helmiradio", "https://ms-live-helmiradio.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-helmiradio.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/helmiradio", "945a4b40-03d1-4676-a350-4be41b22b1d5", false));
            list.add(new RadioStation("IskelmäTV radio", "https://muumi.livetv.fi/listen/iskelmatv_suomi/iskelmatv", "https://muumi.livetv.fi/listen/iskelmatv_suomi/iskelmatv", "https://iskelmatv.fi/iskelmatv-radio/", "3c60c82d-995d-4e49-b54d-87e0345be900", false));
            list.add(new RadioStation("Järviradio", "https://jarviradio.radiotaajuus.fi:9000/jr", "https://jarviradio.radiotaajuus.fi:9000/jr", "http://jarviradio.fi/", "48f53ed2-7aa5-44c8-8e38-3096585d877f", false));
            list.add(new RadioStation("Jouluradio", "https://c0.toivon.net/toivon/toivon_0?mp=/stream", "https://c0.toivon.net/toivon/toivon_0?mp=/stream", "http://www.jouluradio.fi", "e2df4c7c-3122-4249-8792-8eed36f82665", false));
            list.add(new RadioStation("Kaaosradio", "http://stream.kaaosradio.fi:8000/stream", "http://stream.kaaosradio.fi:8000/stream", "https://kaaosradio.fi/", "feac5bef-cf95-4eab-9ceb-a29e9662a03b", false));
            list.add(new RadioStation("Kaaosradio - 24h Chillout", "http://stream.kaaosradio.fi:8000/chill", "http://stream.kaaosradio.fi:8000/chill", "https://kaaosradio.fi/", "96ac851b-c36b-4674-83b0-bb61f1500674", false));
            list.add(new RadioStation("Kaaosradio - 24h Chiptune", "http://stream.kaaosradio.fi:8000/chip", "http://stream.kaaosradio.fi:8000/chip", "https://kaaosradio.fi/", "4fd1a145-7028-4dfa-a85d-5ee5aefbd15f", false));
            list.add(new RadioStation("Kaaosradio - 24h genres", "http://stream.kaaosradio.fi:8000/stream2", "http://stream.kaaosradio.fi:8000/stream2", "https://kaaosradio.fi/", "37b295f9-86ce-4367-b199-d51c93f19c75", false));
            list.add(new RadioStation("Karjalainen Syke", "https://stream.radiorex.fi:8000/radiorex", "https://stream.radiorex.fi:8000/radiorex", "https://www.karjalainensyke.fi/", "6c4b4df9-bf9e-4676-a825-001f26aee3b7", false));
            list.add(new RadioStation("Kasari Radio", "https://stream.bauermedia.fi/kasari/kasari_64.aac", "https://stream.bauermedia.fi/kasari/kasari_128.mp3", "https://www.kasariradio.fi/", "c35dbb25-9385-41ce-bf10-870f26f63676", false));
            list.add(new RadioStation("Kiakkoradio", "https://st.downtime.fi/kiakko-tappara.aac", "https://st.downtime.fi/kiakko-tappara.aac", "https://kiakkoradio.fi/", "965cfb97-3dec-48e1-bc78-771433911c6d", false));
            list.add(new RadioStation("Kiss", "http://stream.bauermedia.fi/kiss/kiss_64.aac", "http://stream.bauermedia.fi/kiss/kiss_128.mp3", "https://www.kiss.fi/", "ffb83400-0339-4715-9b3f-288fa0b22ad4", false));
            list.add(new RadioStation("KuhanFM", "https://fra-pioneer08.dedicateware.com:3130/stream", "https://fra-pioneer08.dedicateware.com:3130/stream", "https://www.kuhan.fm/", "548135ef-e079-4363-9f25-e413d2b2a3a1", false));
            list.add(new RadioStation("Lapin Radio", "https://yleradiolive.akamaized.net/hls/live/2027675/in-YleRS/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027675/in-YleRS/master.m3u8", "https://areena.yle.fi/audio/ohjelmat/yle-radio-suomi?_c=yle-radio-suomi-rovaniemi/", "040e995d-c71f-486c-9082-ab30f9709a11", false));
            list.add(new RadioStation("Leijonaradio", "https://c5.radioboss.fm:18218/stream", "https://c5.radioboss.fm:18218/stream", "http://leijonaradio.online/", "f95260ff-8774-486f-b8ac-5cf3b41dd58e", false));
            list.add(new RadioStation("Limu Radio", "https://s5.radio.co/s6a7a12c17/listen", "https://s5.radio.co/s6a7a12c17/listen", "https://www.limuradio.live/", "d88e8969-1688-4fee-9cf1-e494d33bc090", false));
            list.add(new RadioStation("Loop", "https://ms-live-loop.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-loop.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/loop", "6e56c6cf-d14e-4cbe-b5db-7b39e605204d", false));
            list.add(new RadioStation("MatkaRadio 24", "https://tallukka.radiotaajuus.fi/radio", "https://tallukka.radiotaajuus.fi/radio", "https://matkaradio.fi/", "188ef4e1-7477-4ad5-9e93-68e24c84ff13", false));
            list.add(new RadioStation("Radio 957", "https://stream.bauermedia.fi/radio957/radio957_64.aac", "https://stream.bauermedia.fi/radio957/radio957_128.mp3", "https://www.957.fi", "d37a8e11-ae0b-4a4d-bcd5-6b48e48e333a", false));
            list.add(new RadioStation("Radio Aalto", "https://digitacdn.akamaized.net/hls/live/629243/radioaalto/master.m3u8", "https://digitacdn.akamaized.net/hls/live/629243/radioaalto/master.m3u8", "https://www.radioaalto.fi/", "46449101-6021-45ed-ad45-3f858b15f0ab", false));
            list.add(new RadioStation("Radio Classic", "https://stream.bauermedia.fi/classic/classic_128.mp3", "https://stream.bauermedia.fi/classic/classic_128.mp3", "https://www.radioclassic.fi/", "8b2eab78-c4f6-4392-8672-366f0d85f5a6", false));
            list.add(new RadioStation("Radio Dei", "http://isojako.radiodei.fi:8000/yleisohjelma", "http://isojako.radiodei.fi:8000/yleisohjelma", "http://www.radiodei.fi/", "e16e185a-e4d6-4aef-b0c6-582130038964", false));
            list.add(new RadioStation("Radio Dei Helsinki", "http://isojako.radiodei.fi:8000/helsinki", "http://isojako.radiodei.fi:8000/helsinki", "http://www.radiodei.fi/", "817c08f0-3c79-4f52-b3c2-e69c86ca061a", false));
            list.add(new RadioStation("Radio Dei Kemi", "http://isojako.radiodei.fi:8000/tornio", "http://isojako.radiodei.fi:8000/tornio", "http://www.radiodei.fi/", "12d5dc5e-71df-4e48-b92a-a3c526e0c3de", false));
            list.add(new RadioStation("Radio Dei Kokkola", "http://isojako.radiodei.fi:8000/kruunupyy", "http://isojako.radiodei.fi:8000/kruunupyy", "http://www.radiodei.fi/", "babd3bc1-67b2-4786-9395-53fd54d15334", false));
            list.add(new RadioStation("Radio Dei Kristiinankaupunki", "http://isojako.radiodei.fi:8000/kristiinankaupunki", "http://isojako.radiodei.fi:8000/kristiinankaupunki", "http://www.radiodei.fi/", "dd3e778a-f524-4f18-9618-53b48a65ee10", false));
            list.add(new RadioStation("Radio Dei Oulu", "http://isojako.radiodei.fi:8000/oulu", "http://isojako.radiodei.fi:8000/oulu", "http://www.radiodei.fi/", "43e8c94a-9a5a-4a91-9983-f5ee1c95804f", false));
            list.add(new RadioStation("Radio Dei Pohjanmaa", "http://isojako.radiodei.fi:8000/lapua", "http://isojako.radiodei.fi:8000/lapua", "http://www.radiodei.fi/", "ab03bfd4-8efd-40d6-95e8-9306d3c5e1fc", false));
            list.add(new RadioStation("Radio Dei Rovaniemi", "http://isojako.radiodei.fi:8000/rovaniemi", "http://isojako.radiodei.fi:8000/rovaniemi", "http://www.radiodei.fi/", "b77111e9-d678-4673-95cb-7a8a512ea358", false));
            list.add(new RadioStation("Radio Dei Turku", "http://isojako.radiodei.fi:8000/turkueurajoki", "http://isojako.radiodei.fi:8000/turkueurajoki", "https://www.radiodei.fi/", "dba41311-831b-4478-89e7-122ef4d974c5", false));
            list.add(new RadioStation("Radio Gramofoni", "https://solid9.streamupsolutions.com/proxy/kookmuod?mp=/stream", "https://solid9.streamupsolutions.com/proxy/kookmuod?mp=/stream", "https://radiogramofoni.fi/", "e57f43a2-b643-4380-8adf-f529dba38c2d", false));
            list.add(new RadioStation("Radio Helsinki", "http://77.86.233.1:8000/;", "http://77.86.233.1:8000/;", "https://www.radiohelsinki.fi/", "dec2c626-ea2e-4a79-9f3b-b1f5ee22482f", false));
            list.add(new RadioStation("Radio HitMix", "https://ms-live-hitmix.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-hitmix.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/hitmix", "b9b671dd-3408-4e28-ad46-e9a9abd67dcb", false));
            list.add(new RadioStation("Radio Inari", "https://radioinari.radioman.fi:8443/radioinari", "https://radioinari.radioman.fi:8443/radioinari", "https://www.inari.fi/", "d9f5ab4a-02d5-40a6-a2c1-cd2e557e17c0", false));
            list.add(new RadioStation("Radio Kaleva", "https://kalevamedia.digitacdn.net/live/_definst_/kaleva/radio/chunklist.m3u8", "https://kalevamedia.digitacdn.net/live/_definst_/kaleva/radio/chunklist.m3u8", "https://www.radiokaleva.fi/", "c40ab30b-2fdd-4af3-b516-af0637e541b5", false));
            list.add(new RadioStation("Radio Keskisuomalainen", "https://cast.radiokeskisuomalainen.fi/radiokeskisuomalainen", "https://cast.radiokeskisuomalainen.fi/radiokeskisuomalainen", "https://www.radiokeskisuomalainen.fi/", "702f5e59-be95-417a-bc08-7913213eb49b", false));
            list.add(new RadioStation("Radio Moreeni 98,4 MHz", "https://moreenistream.tuni.fi/moreeni.mp3", "https://moreenistream.tuni.fi/moreeni.mp3", "https://radiomoreeni.fi/", "6c31d675-7062-4e65-a0fd-2aaefb79ec97", false));
            list.add(new RadioStation("Radio Musa", "http://n0e.radiojar.com/n6yg5q0z8vzuv.m4a", "http://n0e.radiojar.com/n6yg5q0z8vzuv.m4a", "http://www.hitit.fi", "21cd3b12-a5b7-48b2-a16d-72bd4e582eef", false));
            list.add(new RadioStation("Radio Natale", "https://streaming.radiostreamlive.com/radionatale_devices", "https://streaming.radiostreamlive.com/radionatale_devices", "https://radionatale.com/", "383e118c-29e4-40e1-80d9-cf2bc504c214", false));
            list.add(new RadioStation("Radio Patmos", "https://s3.yesstreaming.net:7011/radio", "https://s3.yesstreaming.net:7011/radio", "https://www.patmos.fi/", "604b9174-0c04-4017-9e2a-e6d481ed3ce1", false));
            list.add(new RadioStation("Radio Pori", "https://stream.bauermedia.fi/radiopori/radiopori_64.aac", "https://stream.bauermedia.fi/radiopori/radiopori_64.aac", "https://www.radiopori.fi/", "29637a98-91e7-4db3-95bd-d7c74dfc6758", false));
            list.add(new RadioStation("Radio Ramona", "http://185.123.117.122:8000/ramona.mp3", "http://185.123.117.122:8000/ramona.mp3", "http://www.radioramona.fi/", "948209d9-3741-463f-ba0b-4900e2d614d4", false));
            list.add(new RadioStation("Radio Rock", "https://ms-live-radiorock.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-radiorock.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.radiorock.fi/", "a52adfb3-9861-4931-af16-04ce3ef82d35", false));
            list.add(new RadioStation("Radio Sandels", "http://suomiradio.pro:8080/stream/1/", "http://suomiradio.pro:8080/stream/1/", "http://www.radiosandels.fi/", "0fdc36ad-a5f8-4bc0-834f-55c32ecf1a10", false));
            list.add(new RadioStation("Radio Santa Claus", "https://streaming.radiostreamlive.com/radiosantaclaus_devices", "https://streaming.radiostreamlive.com/radiosantaclaus_devices", "https://radiosantaclaus.com/", "97b4575f-74ed-4a7f-a94e-a792afafe8d3", false));
            list.add(new RadioStation("Radio SE", "https://wr2.downtime.fi/kaakko.aac", "https://wr2.downtime.fi/kaakko.aac", "https://www.radiose.fi/", "3a74d922-eeeb-488f-b1df-888f3b7daba8", false));
            list.add(new RadioStation("Radio SUN", "https://st.downtime.fi/sun.mp3", "https://st.downtime.fi/sun.mp3", "http://www.radiosun.fi/", "63e173ab-855e-4d31-ad3c-21335be50217", false));
            list.add(new RadioStation("Radio Suomipop", "https://ms-live-suomipop.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://ms-live-suomipop.nm-elemental.nelonenmedia.fi/master-256000.m3u8", "https://www.supla.fi/radiosuomipop", "7ad7001c-194c-482b-8fd6-f4be09325471", false));
            list.add(new RadioStation("Radio Vaasa", "https://stream.protonbroadcast.com:8443/radiovaasa.mp3", "https://stream.protonbroadcast.com:8443/radiovaasa.mp3", "https://www.radiovaasa.fi/", "08909d42-8694-410b-9a6f-5cc250ba8288", false));
            list.add(new RadioStation("Radio Voima", "https://cast2.radiovoima.fi/voima.mp3", "https://cast2.radiovoima.fi/voima.mp3", "https://www.radiovoima.fi/", "0f6087ba-d733-4799-805a-49ac99fcf9fe", false));
            list.add(new RadioStation("Radioverkko.FI", "http://kuuntele.radioverkko.fi:8000/live", "http://kuuntele.radioverkko.fi:8000/live", "https://radioverkko.fi/", "a1c3406c-53d8-4134-9bcb-8d0249ce2fee", false));
            list.add(new RadioStation("Roll FM", "http://stream.rollfm.fi/", "http://stream.rollfm.fi/", "https://www.rollfm.fi/", "0c03d16b-78ab-4bb8-a961-f5af6348934f", false));
            list.add(new RadioStation("Savon Aallot", "https://cast.savonaallot.fi/savonaallot", "https://cast.savonaallot.fi/savonaallot", "https://www.savonaallot.fi/", "d72b42eb-75ee-4c89-b1cb-dfa73047a70b", false));
            list.add(new RadioStation("Sea FM Radio", "http://s3.myradiostream.com:4976/;", "http://s3.myradiostream.com:4976/;", "https://www.seafm.fi/", "f522deb9-6e67-4a4a-9788-b5b4979b4de4", false));
            list.add(new RadioStation("Sisuradio", "http://http-live.sr.se/sisuradio-mp3-128", "http://http-live.sr.se/sisuradio-mp3-192", "https://sverigesradio.se/", "905331bc-b431-4fc1-9b97-a1ded86e7deb", false));
            list.add(new RadioStation("SSS-Radio", "http://217.146.76.112:8000/sss-radio", "http://217.146.76.112:8000/sss-radio", "https://sss-radio.ee/", "ed47ed63-7324-4c59-b6b4-287f92a1ab0f", false));
            list.add(new RadioStation("Steel FM", "http://ice6.securenetsystems.net/STEELFM", "http://ice6.securenetsystems.net/STEELFM", "http://www.steelfm.ax/", "9ff61292-09ed-4cdc-97ee-c78e9afbb3cc", false));
            list.add(new RadioStation("SuomiRäp", "https://stream.bauermedia.fi/basso/rap_64.aac", "https://stream.bauermedia.fi/basso/rap_128.mp3", "https://radioplay.fi/suomirap/", "9fcefb32-6527-41ec-b1cc-89ba42ad65a7", false));
            list.add(new RadioStation("SuomiRock", "https://stream.bauermedia.fi/suomirock/suomirock_64.aac", "https://stream.bauermedia.fi/suomirock/suomirock_128.mp3", "https://www.radiosuomirock.fi/", "b0dce943-bed8-469b-a350-684980c9810e", false));
            list.add(new RadioStation("Viva Classica", "http://rondo.iradio.fi:8000/viva-hi.mp3", "http://rondo.iradio.fi:8000/viva-hi.mp3", "https://rondolehti.fi/viva-classica/", "86dcb8fe-5309-468d-83cc-60482544bf13", false));
            list.add(new RadioStation("Yle Klassinen", "https://yleradiolive.akamaized.net/hls/live/2027676/in-YleKlassinen/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027676/in-YleKlassinen/master.m3u8", "https://yle.fi/", "23eb815e-0769-46a3-8b6a-09915922bdeb", false));
            list.add(new RadioStation("Yle Puhe", "https://yleradiolive.akamaized.net/hls/live/2027677/in-YlePuhe/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027677/in-YlePuhe/master.m3u8", "http://yle.fi/radio/ylepuhe/", "d054d5eb-f1b2-45dd-8fed-765451edf659", false));
            list.add(new RadioStation("Yle Radio 1", "https://yleradiolive.akamaized.net/hls/live/2027672/in-YleRadio1/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027672/in-YleRadio1/master.m3u8", "http://yle.fi/radio/yleradio1/", "b88d6bb0-4a43-4f2b-8e56-c8c1f9976083", false));
            list.add(new RadioStation("Yle Radio Suomi - Hämeenlinna", "https://yleradiolive.akamaized.net/hls/live/2027681/in-YleHameenlinna/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027681/in-YleHameenlinna/master.m3u8", "https://yle.fi/radio/radiosuomi/hameenlinna/suora/", "01571cc3-4d47-4a93-a6ff-835a6f0dce6d", false));
            list.add(new RadioStation("Yle Radio Suomi - Helsinki", "https://yleradiolive.akamaized.net/hls/live/2027675/in-YleRS/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027675/in-YleRS/master.m3u8", "http://yle.fi/radio/radiosuomi/suora/", "9bdddadc-a8f4-4f5b-8191-01d145115b3f", false));
            list.add(new RadioStation("Yle Radio Suomi - Joensuu", "https://yleradiolive.akamaized.net/hls/live/2027682/in-YleJoensuu/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027682/in-YleJoensuu/master.m3u8", "https://yle.fi/", "e950d977-ee0a-408d-b5eb-e88102f6ab16", false));
            list.add(new RadioStation("Yle Radio Suomi - Jyväskylä", "https://yleradiolive.akamaized.net/hls/live/2027683/in-YleJKL/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027683/in-YleJKL/master.m3u8", "https://areena.yle.fi/radio/ohjelmat/yle-radio-suomi?_c=yle-radio-suomi-jyvaskyla", "5d6f07e3-bec2-4c66-912c-9838c3155ada", false));
            list.add(new RadioStation("Yle Radio Suomi - Kajaani", "https://yleradiolive.akamaized.net/hls/live/2027705/in-YleKajaani/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027705/in-YleKajaani/master.m3u8", "https://yle.fi/", "89f29841-d27c-47ae-862f-16560de7b6c2", false));
            list.add(new RadioStation("Yle Radio Suomi - Kemi", "https://yleradiolive.akamaized.net/hls/live/2027706/in-YleKemi/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027706/in-YleKemi/master.m3u8", "https://yle.fi/", "1f3dc228-3913-4ef0-b604-5ae6822e152c", false));
            list.add(new RadioStation("Yle Radio Suomi - Kokkola", "https://yleradiolive.akamaized.net/hls/live/2027707/in-YleKokkola/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027707/in-YleKokkola/master.m3u8", "https://yle.fi/", "b0d50c63-29e6-4309-aa9d-444e3720fe1f", false));
            list.add(new RadioStation("Yle Radio Suomi - Kotka", "https://yleradiolive.akamaized.net/hls/live/2027708/in-YleKotka/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027708/in-YleKotka/master.m3u8", "https://yle.fi/radio/radiosuomi/kotka/suora/", "ff644fc0-0993-401a-9afe-b373f8b604d4", false));
            list.add(new RadioStation("Yle Radio Suomi - Kuopio", "https://yleradiolive.akamaized.net/hls/live/2027709/in-YleKuopio/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027709/in-YleKuopio/master.m3u8", "https://yle.fi/", "653077b5-dbb2-40d1-be53-b47b2afbfba0", false));
            list.add(new RadioStation("Yle Radio Suomi - Lahti", "https://yleradiolive.akamaized.net/hls/live/2027710/in-YleLahti/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027710/in-YleLahti/master.m3u8", "https://yle.fi/", "afbd7f0d-6db0-42a3-889b-026b94654fc2", false));
            list.add(new RadioStation("Yle Radio Suomi - Lappeenranta", "https://yleradiolive.akamaized.net/hls/live/2027711/in-YleLPR/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027711/in-YleLPR/master.m3u8", "https://yle.fi/", "7bc7b6ba-c286-41fc-b377-294f5c06d99b", false));
            list.add(new RadioStation("Yle Radio Suomi - Mikkeli", "https://yleradiolive.akamaized.net/hls/live/2027713/in-YleMikkeli/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027713/in-YleMikkeli/master.m3u8", "https://yle.fi/", "afc26e9f-53f5-4997-8480-558af9f46164", false));
            list.add(new RadioStation("Yle Radio Suomi - Oulu", "https://yleradiolive.akamaized.net/hls/live/2027714/in-YleOulu/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027714/in-YleOulu/master.m3u8", "https://yle.fi/", "6c4a9019-c10f-4c99-9516-f123a7867559", false));
            list.add(new RadioStation("Yle Radio Suomi - Pori", "https://yleradiolive.akamaized.net/hls/live/2027715/in-YlePori/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027715/in-YlePori/master.m3u8", "https://yle.fi/", "cf9f86ca-8cef-45f9-8745-c49e5b6cb165", false));
            list.add(new RadioStation("Yle Radio Suomi - Rovaniemi", "https://yleradiolive.akamaized.net/hls/live/2027717/in-YleRovaniemi/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027717/in-YleRovaniemi/master.m3u8", "https://yle.fi/", "5746d4f5-46c2-4bb4-8ff0-43648e175ec0", false));
            list.add(new RadioStation("Yle Radio Suomi - Tampere", "https://yleradiolive.akamaized.net/hls/live/2027718/in-YleTampere/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027718/in-YleTampere/master.m3u8", "https://yle.fi/", "c654a643-6613-4f6d-a2b0-c4af5881b9bf", false));
            list.add(new RadioStation("Yle Radio Suomi - Turku", "https://yleradiolive.akamaized.net/hls/live/2027720/in-YleTurku/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027720/in-YleTurku/master.m3u8", "https://areena.yle.fi/radio/ohjelmat/yle-radio-suomi?_c=yle-radio-suomi-turku", "b5234a2f-ddfb-401a-b42c-c1ba0c72b8a2", false));
            list.add(new RadioStation("Yle Radio Suomi - Vaasa", "https://yleradiolive.akamaized.net/hls/live/2027721/yleradiolive-hls-28/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027721/yleradiolive-hls-28/master.m3u8", "https://yle.fi/radio/radiosuomi/vaasa/suora/", "cf5b6f6f-f164-41fe-92ac-79f417d205e5", false));
            list.add(new RadioStation("Yle Sámi Radio", "https://yleradiolive.akamaized.net/hls/live/2027680/in-YleSami/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027680/in-YleSami/master.m3u8", "http://yle.fi/radio/ylesapmi/suora/", "3d810285-2620-4c4b-9f76-1179e9c83265", false));
            list.add(new RadioStation("Yle Vega - Åboland", "https://yleradiolive.akamaized.net/hls/live/2027716/in-YleVegaAboland/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027716/in-YleVegaAboland/master.m3u8", "https://arenan.yle.fi/audio/program/yle-vega", "e28854f1-63be-435b-b8af-ccc98d2bacc8", false));
            list.add(new RadioStation("Yle Vega - Huvudstadsregionen", "https://yleradiolive.akamaized.net/hls/live/2027679/in-YleVega/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027679/in-YleVega/master.m3u8", "https://arenan.yle.fi/audio/program/yle-vega", "d30b6498-d978-4b0b-aec2-51f3286b8395", false));
            list.add(new RadioStation("Yle Vega - Österbotten", "https://yleradiolive.akamaized.net/hls/live/2027712/in-YleVegaOsterbotten/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027712/in-YleVegaOsterbotten/master.m3u8", "https://arenan.yle.fi/audio/program/yle-vega", "c453e240-2dca-4dee-b917-cdcdaf26e6fe", false));
            list.add(new RadioStation("Yle Vega - Östnyland", "https://yleradiolive.akamaized.net/hls/live/2027722/in-YleVegaOstnyland/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027722/in-YleVegaOstnyland/master.m3u8", "https://arenan.yle.fi/audio/program/yle-vega", "0e1d6129-5865-4f0a-8b26-ef308db8686d", false));
            list.add(new RadioStation("Yle Vega - Västnyland", "https://yleradiolive.akamaized.net/hls/live/2027723/in-YleVegaVastnyland/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027723/in-YleVegaVastnyland/master.m3u8", "https://arenan.yle.fi/audio/program/yle-vega", "d0ad3179-8bbb-4398-81f1-00c0053c4cf9", false));
            list.add(new RadioStation("Yle X3M", "https://yleradiolive.akamaized.net/hls/live/2027678/in-YleX3M/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027678/in-YleX3M/master.m3u8", "https://svenska.yle.fi/x3m", "76dd1eb4-0083-4864-b671-43313ec950a9", false));
            list.add(new RadioStation("YleX", "https://yleradiolive.akamaized.net/hls/live/2027674/in-YleX/master.m3u8", "https://yleradiolive.akamaized.net/hls/live/2027674/in-YleX/master.m3u8", "http://yle.fi/ylex", "9e1485bc-0d78-41db-a98e-d8c49be3a8a0", false));
            list.add(new RadioStation("Ysäri Radio", "https://stream.bauermedia.fi/ysari/ysari_64.aac", "https://stream.bauermedia.fi/ysari/ysari_128.mp3", "https://www.ysariradio.fi/", "a20d7e91-f9c3-41ad-b7a7-9f036f202b41", false));
            // The whole list goes to the database in one insertAll call, and whatever that call
            // returns is returned as is. Calling this method again builds fresh objects and hands
            // them over again.
            return MyApplication.COMPANION.database().insertAll(list);
        }

        /**
         * Pass the result to List.sort to order stations by favouriteOrder, ascending.
         */
        @NonNull
        public final Comparator<RadioStation> favouriteOrderComparator() {
            // Each call returns a new, stateless lambda, so any two of these comparators behave
            // the same.
            return (o1, o2) -> compareByFavouriteOrder(o1, o2);
        }

        /**
         * Pass the result to List.sort to order stations by recommendedPosition, ascending, for
         * example after getRecommendedStations.
         */
        @NonNull
        public final Comparator<RadioStation> recommendedPositionComparator() {
            return (o1, o2) -> compareByRecommendedPosition(o1, o2);
        }

        /**
         * Every row of radio_sources, sorted by the name column.
         */
        @NonNull
        public final List getAllStations() {
            // No where clause and no arguments, so no filter is asked for; only the ORDER BY on
            // name is given.
            return queryStations(null, null, "name");
        }

        /**
         * Sorted by favourite_order, so favourites added through setFavourite (order 999) come
         * after ones with lower orders. A selected station that is not a favourite has order 0 and
         * comes first. If the selected id matches no row, only the favourites are returned.
         */
        @NonNull
        public final List getFavouriteStations() {
            // Favourites plus the currently selected station, even if it is not a favourite
            return queryStations("favourite = ? OR id_radio_source = ?", new String[]{"1", String.valueOf(SourceSelection.selection.getSelectedSourceId())}, "favourite_order");
        }


        /**
         * Unlike getFavouriteStations, this leaves out the selected station and sorts by name
         * instead of favourite_order.
         */
        @NonNull
        public final List getFavouriteOnlyStations() {
            return queryStations("favourite = ?", new String[]{"1"}, "name");
        }

        /**
         * Rows whose is_own column is 0, sorted by name. Stations created by the public
         * constructors with isOwn false, including every built-in one, land here.
         */
        @NonNull
        public final List getCommunityStations() {
            return queryStations("is_own = ?", new String[]{"0"}, "name");
        }

        /**
         * Counterpart of getCommunityStations: only rows with is_own = 1, sorted by name.
         */
        @NonNull
        public final List getOwnStations() {
            return queryStations("is_own = ?", new String[]{"1"}, "name");
        }

        /**
         * Rows flagged recommended, sorted by name. Use recommendedPositionComparator to re-sort
         * them by position.
         */
        @NonNull
        public final List getRecommendedStations() {
            return queryStations("recommended = ?", new String[]{"1"}, "name");
        }
    }

    /**
     * Changes the name in memory only; nothing is saved. equals and hashCode use the name, so
     * renaming a station that is already a HashMap key or HashSet member leaves it in its old hash
     * bucket.
     */
    public final void setName(@Nullable final String name) {
        this.name = name;
    }

    /**
     * Lists or adapters that display stations through toString show the station name.
     */
    @NonNull
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Stays 0 for a station made through the name or URL constructors until setId gives it a
     * value.
     */
    @Override
    public int getId() {
        return this.id;
    }

    /**
     * These names must match the literals used in queryStations and the column keys in
     * toContentValues.
     */
    @NonNull
    @Override
    public String getTableName() {
        return "radio_sources";
    }

    @NonNull
    @Override
    public String getIdColumn() {
        return "id_radio_source";
    }

    /**
     * The int constructor calls this before loadFromDatabase, which needs the id to find the row.
     */
    @Override
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * Builds the column map used to save the station. The id is not included; the key column is
     * named separately by getIdColumn.
     */
    @NonNull
    @Override
    public ContentValues toContentValues() {
        final ContentValues v = new ContentValues();
        v.put("name", this.name);
        v.put("url_hq", highQualityUrl);
        v.put("url_lq", lowQualityUrl);
        v.put("website", website);
        // Booleans are stored as 1 or 0, exactly the values the readers test with 1 ==
        // Integer.parseInt.
        v.put("favourite", this.favourite ? 1 : 0);
        v.put("info", this.info);
        // A null infoType is passed to toCode as is.
        v.put("info_type", InfoTypeEnum.Companion.toCode(this.infoType));
        v.put("info_link", this.infoLink);
        v.put("recommended", this.recommended ? 1 : 0);
        v.put("recommended_position", this.recommendedPosition);
        v.put("is_own", this.isOwn ? 1 : 0);
        // favourite, is_own and favourite_order survive only through this map, since Gson does not
        // expose those fields.
        v.put("favourite_order", this.favouriteOrder);
        v.put("uuid", this.uuid);
        v.put("has_logo", this.hasLogo ? 1 : 0);
        v.put("is_ad_free", this.adFree ? 1 : 0);
        return v;
    }

    /**
     * Two stations are equal when both the own flag and the name match; null names are equal to
     * each other through Objects.equals. The id, URLs, uuid and all other fields are ignored. So a
     * built-in station and an own station with the same name are not equal, while two rows with
     * the same name and flag are.
     */
    @Override
    public boolean equals(final Object obj) {
        @NonNull final RadioStation other = (RadioStation) obj;
        return other.isOwn() == this.isOwn && Objects.equals(other.getName(), this.name);
    }

    @Override
    public int hashCode() {
        // The same fields as equals, so equal stations share a hash.
        return Objects.hash(this.isOwn, this.name);
    }

    /**
     * Builds the media metadata for this station, using the high or low quality stream URL.
     */
    @NonNull
    public final MediaMetadataCompat toMediaMetadata(final boolean useHighQuality) {
        // The media id is the numeric id turned into text: id 42 gives "42", and an unsaved
        // station gives "0". The URI is the stream URL that useHighQuality selects, and it is null
        // if that URL was never set.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "" + this.getId())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.name)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, useHighQuality ? this.getHighQualityUrl() : this.getLowQualityUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, this.hasLogo ? StreamUrlResolver.INSTANCE.resolveLogoUrl(this) : null)
                .build();
    }

    /**
     * The id must be set first. This loads the row for that id and replaces every other field with
     * its values, using the same parsing rules as queryStations.
     */
    protected void loadFromDatabase() {
        // The returned map uses the same column names as the rows from queryStations.
        final HashMap<String, String> map = MyApplication.COMPANION.database().load(this);
        this.lowQualityUrl = map.get("url_lq");
        this.highQualityUrl = map.get("url_hq");
        this.website = map.get("website");
        this.name = map.get("name");
        this.info = map.get("info");
        // A missing or non-numeric info_type makes parseInt throw and stops the load.
        this.infoType = InfoTypeEnum.Companion.fromCode(Integer.parseInt(map.get("info_type")));
        this.infoLink = map.get("info_link");
        // As in queryStations, each flag is true only for the value 1.
        this.favourite = 1 == Integer.parseInt(map.get("favourite"));
        this.recommended = 1 == Integer.parseInt(map.get("recommended"));
        this.recommendedPosition = Integer.parseInt(map.get("recommended_position"));
        this.isOwn = 1 == Integer.parseInt(map.get("is_own"));
        this.favouriteOrder = Integer.parseInt(map.get("favourite_order"));
        this.uuid = map.get("uuid");
        this.hasLogo = 1 == Integer.parseInt(map.get("has_logo"));
        this.adFree = 1 == Integer.parseInt(map.get("is_ad_free"));
    }

    /**
     * Every public constructor except the int one delegates here. The parameter order differs from
     * the field order: name comes before the two URLs, so argument positions must follow this
     * signature.
     */
    private RadioStation(final int id, @Nullable final String name, @Nullable final String lowQualityUrl, @Nullable final String highQualityUrl, @Nullable final String website, @Nullable final String info, @Nullable final InfoTypeEnum infoType, @Nullable final String infoLink, final boolean favourite, final boolean recommended, final int recommendedPosition, final boolean isOwn, int favouriteOrder, @Nullable final String uuid, final  boolean hasLogo, final  boolean adFree) {
        super();
        this.id = id;
        this.lowQualityUrl = lowQualityUrl;
        this.highQualityUrl = highQualityUrl;
        this.website = website;
        this.name = name;
        this.info = info;
        this.infoType = infoType;
        this.infoLink = infoLink;
        this.favourite = favourite;
        this.recommended = recommended;
        this.recommendedPosition = recommendedPosition;
        this.isOwn = isOwn;
        this.favouriteOrder = favouriteOrder;
        this.uuid = uuid;
        this.hasLogo = hasLogo;
        this.adFree = adFree;
    }

    /**
     * Creates an unsaved station that only has a name.
     *
     * @param name
     */
    public RadioStation(final String name) {
        // Leaves everything empty or false: id 0, no URLs, website or info, not own, not
        // favourite, favouriteOrder 0, no logo, and not ad-free.
        this(0, name, null, null, null, null, null, null, false, false, 0, false, 0, "", false, false);
    }

    /**
     * Creates a new station that is not own; the name is also used as info.
     *
     * @param name
     * @param lowQualityUrl
     * @param highQualityUrl
     * @param website
     * @param uuid
     * @param hasLogo
     */
    public RadioStation(final String name, final String lowQualityUrl, final String highQualityUrl, final String website, final String uuid, final boolean hasLogo) {
        // Not own, not favourite, not recommended, favouriteOrder 0, not ad-free, and info set to
        // the name. The id stays 0 until setId gives it a value.
        this(0, name, lowQualityUrl, highQualityUrl, website, name, null, null, false, false, 0, false, 0, uuid, hasLogo, false);
    }

    /**
     * Creates a new station without uuid; the name is also used as info.
     *
     * @param name
     * @param lowQualityUrl
     * @param highQualityUrl
     * @param website
     * @param isOwn
     */
    public RadioStation(final String name, final String lowQualityUrl, final String highQualityUrl, final String website, final boolean isOwn) {
        // Same defaults as the uuid constructor, except that uuid is null, hasLogo is false, and
        // the caller chooses isOwn.
        this(0, name, lowQualityUrl, highQualityUrl, website, name, null, null, false, false, 0, isOwn, 0, null, false, false);
    }

    /**
     * Load saved station
     *
     * @param stationId
     */
    public RadioStation(final int stationId) {
        // Loads eagerly, so any failure while reading or parsing the row comes out of this
        // constructor.
        super();
        setId(stationId);
        this.loadFromDatabase();
    }

    /**
     * Read by compareByRecommendedPosition.
     */
    public final int getRecommendedPosition() {
        return this.recommendedPosition;
    }

    /**
     * Changes memory only; the new value reaches the database only when the station is saved.
     */
    public final void setRecommendedPosition(final int recommendedPosition) {
        this.recommendedPosition = recommendedPosition;
    }

    public final boolean isRecommended() {
        return this.recommended;
    }

    public final void setRecommended(final boolean recommended) {
        this.recommended = recommended;
    }

    /**
     * Used by equals together with the name, and written to is_own as 1 or 0.
     */
    public final boolean isOwn() {
        return this.isOwn;
    }

    @Nullable
    public final String getInfo() {
        return this.info;
    }

    public final void setInfo(@Nullable final String info) {
        this.info = info;
    }

    @Nullable
    public final InfoTypeEnum getInfoType() {
        return this.infoType;
    }

    public final void setInfoType(@Nullable final InfoTypeEnum infoType) {
        this.infoType = infoType;
    }

    @Nullable
    public final String getInfoLink() {
        return this.infoLink;
    }

    public final void setInfoLink(@Nullable final String infoLink) {
        this.infoLink = infoLink;
    }

    /**
     * Mirrors the favourite column, which getFavouriteStations and getFavouriteOnlyStations filter
     * on.
     */
    public final boolean isFavourite() {
        return this.favourite;
    }

    /**
     * Unlike the other setters, this one writes to the database at once, and it changes more than
     * the flag: info is reset to the name and favouriteOrder becomes 0 or 999.
     */
    public final void setFavourite(final boolean favourite) {
        this.favourite = favourite;
        // Any custom info is replaced by the current name each time the flag is set, whether true
        // or false.
        info = name;
        // Setting true gives 999, so the station sorts after lower orders in getFavouriteStations.
        // Setting false gives 0.
        this.favouriteOrder = !favourite ? 0 : 999;
        // Passes this whole object to the database save, not just the changed flag.
        MyApplication.COMPANION.database().save(this);
    }

    /**
     * Read by compareByFavouriteOrder.
     */
    public final int getFavouriteOrder() {
        return favouriteOrder;
    }

    /**
     * Changes memory only; unlike setFavourite, nothing is saved here.
     */
    public final void setFavouriteOrder(int favouriteOrder) {
        this.favouriteOrder = favouriteOrder;
    }

    @Nullable
    public final String getLowQualityUrl() {
        return this.lowQualityUrl;
    }

    /**
     * Changes memory only. toMediaMetadata reads the current URL the next time it runs.
     */
    public final void setLowQualityUrl(@Nullable final String lowQualityUrl) {
        this.lowQualityUrl = lowQualityUrl;
    }

    @Nullable
    public final String getUuid() {
        return uuid;
    }

    /**
     * May be null; toContentValues writes whatever is held into the uuid column.
     */
    public final void setUuid(@Nullable final String uuid) {
        this.uuid = uuid;
    }

    @Nullable
    public final String getHighQualityUrl() {
        return this.highQualityUrl;
    }

    /**
     * Changes memory only. The high quality URL is used when toMediaMetadata is called with true.
     */
    public final void setHighQualityUrl(@Nullable final String highQualityUrl) {
        this.highQualityUrl = highQualityUrl;
    }

    @Nullable
    public final String getWebsite() {
        return this.website;
    }

    /**
     * Changes memory only. The website is the second part of getSearchKey, so changing it changes
     * the key.
     */
    public final void setWebsite(@Nullable final String website) {
        this.website = website;
    }

    @Nullable
    public final String getName() {
        return this.name;
    }

    /**
     * Read by toMediaMetadata to decide whether to resolve a logo URL.
     */
    public final boolean hasLogo() {
        return hasLogo;
    }

    /**
     * Changes memory only. It is written to has_logo as 1 or 0 on the next save.
     */
    public final void setHasLogo(boolean hasLogo) {
        this.hasLogo = hasLogo;
    }

    public final boolean isAdFree() {
        return adFree;
    }

    /**
     * Changes memory only. It is stored in the is_ad_free column as 1 or 0.
     */
    public final void setAdFree(boolean adFree) {
        this.adFree = adFree;
    }
}
