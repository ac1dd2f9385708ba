/*
 * MIDlet entry point that holds the application's shared objects and its fixed label tables.
 * startApp only creates a StartThread for this MIDlet. startPoint does the real work: on its first
 * call it builds the main Screen, runs the StringUtil initialisation, installs the loader and
 * shows a ProgressScreen. On later calls it brings the right displayable back, using the paused
 * flag set by pauseApp. BaseScreen reaches the main Screen through the static browserCore field,
 * and destroyApp asks that Screen to shut down when it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet implements Startable {

    /**
     * Set on the first startPoint call; null before that.
     */
    public Display display = null;
    /**
     * Set by pauseApp and cleared by startPoint once it has restored a displayable.
     */
    private boolean paused = false;
    /**
     * Cleared at the very start of the first startPoint, before any setup runs, so a setup that
     * throws is not attempted again.
     */
    private boolean firstLaunch = true;
    /**
     * Read only when resuming from a pause. When false, the progress screen is shown instead of
     * the previous displayable.
     */
    public boolean restoreScreen = false;
    /**
     * Copied into progressScreen.cancellable and passed to browserCore.start. It is true when
     * StringUtil.isEmpty reports Screen.startupSetting empty.
     */
    public boolean configFlag = false;
    /**
     * Main screen, held statically; assigned during the first startPoint and null until then.
     */
    public static Screen browserCore = null;
    public ProgressScreen progressScreen = null;
    /**
     * The loader that StringUtil.setLoader hands to the MIDlet at start.
     */
    public static PageLoader loader = null;
    /**
     * Set by the constructor, so it refers to the most recently constructed MIDlet.
     */
    public static WebClient instance = null;
    /**
     * Menu captions, 72 entries with indices 0 to 71. The trailing numbers are notes only: an
     * entry's index is its place in the initializer, so inserting or removing one shifts every
     * later caption. Some captions repeat at different indices, for example Kembali at 14 and 22
     * and Muat Ulang at 13 and 32.
     */
    public static final String[] menuLabels = new String[]{
        "Buka", // 0
        "Navigasi", // 1
        "Peralatan", // 2
        "Telepon", // 3
        "Pengaturan", // 4
        "Keluar", // 5
        "Beranda", // 6
        "URL", // 7
        "Cari Cepat", // 8
        "Penunjuk", // 9
        "Cari", // 10
        "Zona saya", // 11
        "Bantuan", // 12
        "Muat Ulang", // 13
        "Kembali", // 14
        "Maju", // 15
        "Simpan sebagai", // 16           菜单16
        "Pengaturan Umum", // 17         菜单17
        "Layar", // 18                    菜单18
        "Jaringan", // 19                 菜单19
        "Browser", // 20                  菜单20
        "Maju", // 21                     菜单21
        "Kembali", // 22                   菜单22
        "Jendela", // 23                 菜单23
        "Berikutnya", // 24              菜单24
        "Sebelumnya", // 25              菜单25
        "Jendela Baru", // 26            菜单26
        "Tutup yg digunakan", // 27      菜单27
        "Buka dalam background", // 28      菜单28
        "Jendela Baru",        // 29           菜单29
        "Buka", // 30                 菜单30 
        "Tambah Penunjuk", // 31        菜单31
        "Muat Ulang", // 32              菜单32
        "Kirim SMS", // 33                菜单33
        "Pengaturan", // 34              菜单34
        "Salin", // 35                 菜单35
        "Teks Terpilih", // 36         菜单36
        "Link Terpilih", // 37        菜单37
        "Layar Digunakan", // 38          菜单38
        "File Managemen", // 39          菜单39
        "File", // 40                     菜单40
        "Download Manager", //41           菜单41
        "Simpan sebagai", // 42          菜单42
        "Jalan Pintas", // 43
        "Kembali ke set awal", // 44
        "Hapus Riwayat", //45
        "Cari di Halaman", //46
        "Lihat Gambar", //47
        "Whole Page", //48
        "Simpan ke UC Disk", //49
        "Panggil", //50
        "Tema", //51
        "Ganti Jendela", //52
        "Rotasi Layar", //53
        "Periksa Jaringan", //54
        "Jalankan dalam Background", //55
        "Tutup yg lain", //56
        "Simpan gambar sebagai",//57
        "Tutup Jendela", //58
        "Riwayat", //59
        "Konteks Menu",//60
        "Ukuran Font",
        "Besar",
        "Sedang",
        "Kecil",
        "Tentang",
        "Segarkan otomatis",
        "Kirim URL",
        "Mode Operasi",
        "Klasik",
        "Mode Mouse",
        "Bantuan Konten", // 71
    };
    /**
     * Twelve button captions, 0 to 11. Index 6 is an empty string that still holds its slot, and
     * Kembali appears at both 4 and 7.
     */
    public static final String[] buttonLabels = new String[]{
        "Menu",
        "Batal",
        "Simpan",
        "Maju",
        "Kembali",
        "OK",
        "",
        "Kembali",
        "Ganti",
        "Pilih",
        "Cari",
        "Zoom Keluar",};
    /**
     * Five dialog captions, 0 to 4.
     */
    public static final String[] dialogLabels = new String[]{
        "OK",
        "Batal",
        "Hapus",
        "Tempel",
        "Input Riwayat"
    };
    /**
     * Fifteen entries: only 0 to 4 have text, and the other ten are empty strings that still count
     * toward the length.
     */
    public static final String[] statusLabels = new String[]{
        "Menghubungi Jaringan",
        "Menerima data ",
        "Menerima Gambar ",
        "Membuka Halaman",
        "Memuat Ulang",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    };
    /**
     * Ten error captions, 0 to 9.
     */
    public static final String[] errorLabels = new String[]{
        "Error waktu dibuka",
        "Error Code:",
        "Responese Code: ",
        " *Harap periksa konfigurasi operator anda",
        " *Situs yang dituju tak tersedia atau sedang sibuk. Coba lain waktu.",
        "Harap ikuti langkah berikut:",
        "Kembali",
        "Ulangi",
        "Periksa Jaringan",
        "Cari"
    };
    /**
     * 52 entries, 0 to 51. The number after each row is the index of the first entry on the next
     * row: the second row ends with 14, and the third row starts with Ukuran Halaman at 14. Tidak
     * appears at 5, 36 and 44, and Mati at 19 and 35.
     */
    public static final String[] settingLabels = new String[]{
        //         0            1          2           3           4              5           6
        "Ukuran Font", "Kecil", "Sedang", "Besar", "Kualitas Gambar", "Tidak", "Micro", //7
        "Low", "Normal", "Tinggi", "Jaringan", "Monternet", "Langsung ke Jaringan", "Cache Halaman", //14
        "Ukuran Halaman", "Batasi Ukuran ", "Browser Telepon", "Lanjutkan dari titik yg rusak", "Pra-load", //19
        "Mati", "Hidup", "", "Scroll Lembut", "Layar Penuh", "Pengaturan Umum",//25
        "Simpan Berhasil", "Permintaan-Twi", "Simpan Rekaman Login", "Login otomatis", "Browser Tipe",//30
        "User-Agent(UA)", "Akses WAP via Server", "Browser", "Optimalkan Halaman", "Konten Folding", //35
        "Mati", "Tidak", "Tipe UA", "Koneksi Shadow(Direkomendasi untuk Sony Ericsson tanpa layar sentuh)", "Pengaturan Lampu", // 40
        "Seting Rotasi", "Putar ke kiri", "Putar ke kanan", "Pengaturan Scroll bar", "Tidak", "Proxy", // 46
        "Semula", "Pop-up", "Batasi", "Terima", "Cocokan URL Input", "Mode Zoom"
    };
    /**
     * 103 entries, 0 to 102. Most lines note their own index after the entry, but the first row's
     * note gives the next index, so two lines both read 7; the message on the second line is index
     * 7. Entries 14 to 17 are empty strings and still occupy their slots.
     */
    public static final String[] commonLabels = new String[]{
        //         0         1          2           3           4               5             6
        "Summit", "Reset", "Bluefalcon", "Cari", "", "Harap Pilih", "Jaringan Normal", //7
        "Koneksi jaringan gagal, harap kontak operator lokal untuk konfigurasi jaringan.",//7
        "Suggest to exit UC Browser and reinitialize",//8
        "Penunjuk", //9
        "Riwayat",//10
        "Lebih",//11
        "Reserve Kunci",//12
        "Notice: Minimum sisa memori, hapus sebagian memori!",//13
        "",//14
        "",//15
        "",//16
        "",//17
        "\"OK\"akan membuka browser telepon untuk download file; Nokia s40 v3 perlu keluar aplikasi sebelum klik download link.",//18
        "Tanpa judul", //19
        "Harap tulis katakunci", //20
        "Statistik",//21
        "",//22
        "No. Telepon",
        "SMS contents",
        "Kirim",
        "Ceritakan teman",
        "",//27
        "Kirim SMS",//28
        "Notice",//29
        "Keluar dari UC Browser?   \"Bluefalcon UCWEB\"",//30
        "Piksel",//31
        "Tips",//32
        "Salin gagal",//33
        "Klipboard kosong!",//34
        "Klipboard",//35
        "OK",//36
        "Edit",//37
        "Hapus",//38
        "Hapus Semua",//39
        "Kembali",//40
        "Registrasi",//41
        "Info Halaman",//42
        "URL Halaman",//43
        "Link URL",//44
        "URL Gambar",//45
        "Memori Bebas",//46
        "Kapasitas Memori",//47
        "Operasi berhasil!", //48
        "Dilakukan?", //49
        "Operasi Gagal!",//50
        "Lihat..",
        "Tidak ada input!",//52
        "URL Halaman:",
        "Fokus Gambar URL:",//54
        "Fokus Link URL:",//55
        "Judul Halaman:",//56
        "Gambar total:",//57
        "Objek total:",//58
        "Total Memori:",//59
        "Memori Tersedia:",//60
        "Upload", // 61
        "Download",//62
        "Cache", //63
        "Input Riwayat",//64
        "Lihat Riwayat", // 65
        "Trafik Statistik", // 66
        "Cookies", // 67
        "Hapus Berhasil!", // 68
        "Edit", // 69
        "Error", // 70
        "Mesin Pencari", // 71
        "Jumlah Maximal Jendela", // 72
        "Klik \"OK\" untuk membuka browser telepon untuk download; Nokia s40 v3 perlu keluar aplikasi sebelum klik download link. Klik \"Batal\" untuk melanjutkan.",
        "UCWEB Indonesia translate by Bluefalcon, Kunjungi http://updates.example untuk update info gratisan", // 74
        "Gambar Asli", // 75
        "Adaptif", // 76
        "Nama file", // 77 
        "Install",//78
        "Buka",//79
        "Simpan",//80
        "Batal",//81
        ":Pakai browser telepon untuk download & pasang", // 82
        ":Pakai browser telepon untuk download & membuka file", // 83
        ":Download file & simpan ke telepon anda dengan UC Browser ", // 84
        "Tips", // 85
        "", // 86
        "", // 87
        "Preview: melihat file langsung", // 88
        ":Tak direkomendasi,hanya tuk advance user", // 89
        "(Recommended)", // 90
        "(Not recommended)", // 91
        "Harap tulis interval", // 92
        "Interval harus antara 30 dan 999", // 93
        "Kembalikan UC Browser ke pengaturan semula dan hapus data pengguna?", // 94
        "Tombol 1 untuk melihat ukuran gambar ", // 95
        "Berhasil disalin!", // 96
        "Salin gagal,terlalu banyak konten", // 97
        "Tempel gagal,terlalu banyak konten", // 98
        "Ganti", //99
        "Mode",//100
        "Please enter",//101
        "File tidak didukung!"//102
    };
    /**
     * 35 entries, 0 to 34. Row notes give the next row's first index, and both notes reading 30
     * refer to Sync Penunjuk at index 30. Penunjuk Baru appears at 5 and 17.
     */
    public static final String[] bookmarkLabels = new String[]{
        //          0            1          2           3           4               5             6
        "Penunjuk", "Menu", "Kembali", "Buka", "Baru", "Penunjuk Baru", "Folder Baru", //7
        "Managemen", "Edit", "Ke atas", "Ke bawah", "Pindah ke Folder", "Sync Managemen", "Hapus", //14
        "Hapus Semua", "Eksport", "Import", "Penunjuk Baru", "Folder", "Judul", //20
        "URL", "Simpan", "Edit Penunjuk", "Edit Folder", "OK", "Hapus penunjuk?", //26
        "Folder", "/", "Hapus semua penunjuk?", "Input tdk penuh,penuhi dulu untuk melanjutkan!", //30
        "Sync Penunjuk", //30
        "Buka dalam background", //31
        "Same bookmark already exists, overwrite?", //32
        "Ke paling atas", // 33
        "Ke paling bawah" // 34
    };
    /**
     * Four entries, 0 to 3.
     */
    public static final String[] shortcutLabels = new String[]{
        //        0             1           2               3
        "Reset ke semula", "Reserve Kunci", "Jalan pintas tdk bisa diganti!", "Simpan berhasil!"
    };
    /**
     * Seven entries, 0 to 6. The row note 4 is the index of the empty entry that starts the second
     * row.
     */
    public static final String[] updateLabels = new String[]{
        //          0                   1               2                                   3
        "Periksa Pembaruan", "Periksa detail", "Server sedang sibuk, harap coba lain waktu!", "Perbarui paket URL(dengan browser telepon:", //4
        "", "Alamat Download", "Perbarui" // 7
    };
    /**
     * Eleven entries, 0 to 10.
     */
    public static final String[] omaLabels = new String[]{
        "OMA Download", "Download dengan oma?", "Tipe", "Nama", "Ukuran", "Vendor",
        "ObjekURI", "InstallNotifyURI", "NextURI", "InstallParam", "DeskripsiOMA error, objek URL tak tersedia"
    };
    /**
     * 47 entries, 0 to 46, with row notes giving the next row's first index. Gambar appears at 41
     * and 44.
     */
    public static final String[] fileLabels = new String[]{
        //      0             1         2            3         4            5            6
        "File Sistem", "Kembali", "Menu", "Buka", "Hapus", "Salin", "Tempel", //7
        "Ubah nama", "Operasi", "Properti", "Path", "Ukuran", "Modif waktu", //13
        "Readable", "Writable", "Sembunyikan", "Nama", "Salin berhasil,pilih folder untuk tempel.", "Salin dulu!", //19
        "Pilih Folder", "Keluar", "Pilih File", "Operasi gagal!", "Download", "Nama file", //25
        "Harap tulis nama file", "Path download", "Harap pilih folder", "Simpan", "*Harap periksa panjang karakter", "*Harap periksa ketersediaan", //31
        "File already exists, please change the filename!",
        "Gagal membuat file:",
        "Disarankan memodifikasi perizinan",
        "Harap coba folder lain",
        "UC Browser akan mengganti nama file dengan pembatasan device",
        "Ke download path dari memory card untuk ganti'_'ke '.' untuk install",
        "Tugas ditambah",
        "Download berhasil",
        "File tidak mendukung HTTP.Berhenti akan memulai ulang, dilakukan?",
        "Some tasks are in process, sure to exit?",
        "Gambar",
        "Musik",
        "Ring",
        "Gambar",
        "Video",
        "Batal",
    };
    /**
     * 32 entries, 0 to 31. Unlike settingLabels, each row note here is the index of that row's
     * last entry: the first row holds 0 to 6 and ends with 6. Berhenti appears at 3 and 8.
     */
    public static final String[] taskLabels = new String[]{
        "Ganti", "Keluar", "Managemen", "Berhenti", "Lanjutkan", "Restart", "Hapus", //6
        "Tunggu", "Berhenti", "Selesai", "Error", "Hapus file asli", //11
        "Tugas terdownload", "Mendownload Tugas", "", "Detail", "Path Download", //16
        "Ukuran File", "Lengkap", "Kecepatan", "File Managemen", "Lanjutkan dari titik yg rusak", "Hapus Semua", //22
        "Gagal membuat file", "Mengupload data", "Minimum Sisa Memori ", "Kiri", "Tugas Baru",
        "Mendownload", "Terdownload", "Mulai Semua", "Berhenti Semua"
    };
    /**
     * Five entries, 0 to 4.
     */
    public static final String[] themeLabels = new String[]{
        //          0             1           2               3               4
        "Tema","Hitam","Pink","Klasik","Malam"
    };
    /**
     * 26 entries. The first row holds 0 to 8, the second 9 to 15 (its note 15 is its last index),
     * and the third 16 to 25. Entries 13 to 15 are empty.
     */
    public static final String[] startupLabels = new String[]{
        //          0             1           2               3               4
        "Inisialisasi: ", " UC Browser ", " Konfigurasi", " Dinamic data", " Memeriksa pembaruan", " Memperbarui data", " Memuat selesai", " Operasi dibatalkan", " Menguji jaringan",
        " Selamat datang di UC Browser", " Memulai", " Menguji selesai", "Memeriksa tipe font, harap tunggu ", "", "", "", // 15
        "Koneksi gagal", "Harap kontak operator lokal untuk layanan GRPS", "CMCC: ", "Unicom: ", "CT:", "Tel:10086", "Tel:10010", "Tel:10000", "Klik untuk panggil", "Klik untuk ke beranda"
    };
    /**
     * Six entries, 0 to 5; Hapus appears at 3 and 5.
     */
    public static final String[] softkeyLabels = new String[]{
        //          0             1           2               3               4               5
        "OK", "Buka lembar baru", "Simbol/Tempel(*)", "Hapus", "Kembali", "Hapus",
    };
    /**
     * Nine entries, 0 to 8; the same text '1' Jendela baru sits at both 4 and 7.
     */
    public static final String[] hotkeyLabels = new String[]{
        "'0' ke beranda", "'9' Maju", "'7' Kembali", "'*'Memuat ulang", "'1' Jendela baru", "'3' Ganti",
        "'#+2' Membuka Managemen Penunjuk", "'1' Jendela baru", "'1' Tambah Penunjuk"
    };
    /**
     * 32 entries, 0 to 31, with each row's indices noted on the line above it. The 12 to 14 row
     * holds three entries, so the next row starts at 15.
     */
    public static final String[] menuItemLabels = new String[]{
        //          0                   1            2                            3
        "Kembali ke Beranda", "Konteks Menu", "Ke atas", "Ganti Jendela", 
        //          4                           5               6               7
        "Halaman atas/Ke kiri","OK","Halaman bawah/Ke kanan","Kembali",
        //          8               9               10              11
        "Ke bawah","Maju","Muat Ulang","Bluefalcon",
        //          12                  13                14                                                
        "Buka dalam background","Penunjuk","Jendela Sebelumnya",
        //          15                  16              17                  18
        "Tambah Penunjuk", "Cari Cepat", "Tutup Jendela Digunakan", "File Managemen",
        //          19                20                 21                  22
        "Salin", "Atas/Bawah", "Ganti ke tanpa gambar", "Layar Penuh",
        //          23                      24              25              26
        "Pengaturan Umum", "Menu Pop-up", "Info Halaman", "Hapus Riwayat",
        //          27                      28              29              30
        "Download Manager", "Tema", "Putar Layar ", "Simpan Gambar", 
        //          31
        "Klik Pra-load Link",
    };
    public static StartThread startThread;

    /**
     * Records itself in instance; the platform constructs the MIDlet before calling startApp.
     */
    public WebClient() {
        WebClient.instance = this;
    }

    /**
     * Three cases, chosen by firstLaunch and paused. The first call builds everything, a call
     * after pauseApp restores a displayable, and any other call shows browserCore.
     */
    public void startPoint() {
        if (firstLaunch) {
            firstLaunch = false;
            try {
                try {
                    // The display is fetched first, because both the progress screen step and the
                    // error handler below use it. The three StringUtil stages then run in order
                    // after browserCore exists, and the loader is built from browserCore last.
                    this.display = Display.getDisplay(this);
                    // create application
                    browserCore = new Screen(this);
                    StringUtil.preInit();
                    StringUtil.init();

                    StringUtil.postInit();
                    // Depends on browserCore already existing, since newLoader receives it.
                    StringUtil.setLoader(this, StringUtil.newLoader(browserCore));

                    // create and bind canvas
                    progressScreen = new ProgressScreen(this);
                    // Chained assignment: an empty startup setting makes the progress screen
                    // cancellable and sets configFlag, which is then passed to browserCore.start.
                    this.configFlag = progressScreen.cancellable = StringUtil.isEmpty(Screen.startupSetting);
                    // The progress screen is made current and put in state 1 before
                    // browserCore.initialize and start run, so it is the requested displayable
                    // while they work.
                    this.display.setCurrent(progressScreen);
                    progressScreen.setState(1);
                    browserCore.initialize();
                    browserCore.start(this.configFlag);
                } catch (Throwable tr) {
                    // Any failure in the setup above, Errors included, falls back to making
                    // browserCore current. browserCore is still null if its constructor was the
                    // step that failed.
                    display.setCurrent(browserCore);
                }
            } finally {
                // Runs whether setup succeeded or failed, and skips the call when the Screen was
                // never created.
                if (browserCore != null) {
                    browserCore.markDirty();
                }
            }
        } else if (this.paused) {
            // restoreScreen picks the resume target in this order. First the progress screen while
            // its mode is MODE_OFFLINE. Then the displayable that was current, unless it is a ProgressScreen.
            // Otherwise browserCore.
            if (this.restoreScreen) {
                if (progressScreen != null && progressScreen.mode == ProgressScreen.MODE_OFFLINE) {
                    this.display.setCurrent(progressScreen);
                } else if (this.display.getCurrent() != null && !(this.display.getCurrent() instanceof ProgressScreen)) {
                    // Making the current displayable current again brings it back to the
                    // foreground after the pause.
                    this.display.setCurrent(this.display.getCurrent());
                } else {
                    this.display.setCurrent(browserCore);
                }
            } else {
                // Without restoreScreen, the progress screen is shown if it exists; otherwise the
                // display is left as it is.
                if (progressScreen != null) {
                    this.display.setCurrent(progressScreen);
                }
            }

            // Cleared after either branch, so the next call that does not follow a pause takes the
            // final branch.
            this.paused = false;
        } else {
            // Reached on a repeat call that follows neither the first launch nor a pause.
            this.display.setCurrent(browserCore);
        }
    }

    @Override
    protected void pauseApp() {
        // Only records the pause; nothing is released here, and startPoint uses the flag to choose
        // what to show on resume.
        this.paused = true;
    }

    /**
     * The conditional flag is not consulted. Nothing is saved when the first startPoint call never
     * got far enough to create browserCore.
     */
    @Override
    protected void destroyApp(boolean conditional) {
        if (browserCore != null) {
            browserCore.shutdown();
        }
    }

    /**
     * The platform calls startApp at launch and again on each resume, so startThread is replaced by a
     * new StartThread for this MIDlet every time.
     */
    public void startApp() {
        startThread = new StartThread(this);
    }
}
