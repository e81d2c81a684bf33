package com.talmefen.ott.v2017;

public final class R {

    public static final class anim {
        public static final int anim_fade_in = 2130837516;
        public static final int anim_fade_out = 2130837517;

        private anim() {
        }
    }

    public static final class drawable {
        public static final int bottomborder = 2131165279;
        public static final int colorblack50 = 2131165289;
        public static final int colorblackbg = 2131165290;
        public static final int gigaborder = 2131165396;
        public static final int grid2bg = 2131165397;
        public static final int grid2normalbg = 2131165398;
        public static final int grid2scrollbg = 2131165399;
        public static final int grid2scrollthumb = 2131165400;
        public static final int ilistbgkandy = 2131165404;
        public static final int ilistborder0 = 2131165407;
        public static final int ilistbottomborder = 2131165408;
        public static final int ilistdarkitembg = 2131165409;
        public static final int ilistutvitemselector = 2131165410;
        public static final int ilistutvitemselector2 = 2131165411;
        public static final int iplay = 2131165412;
        public static final int itembg = 2131165413;
        public static final int itembg1 = 2131165414;
        public static final int itembg2 = 2131165415;
        public static final int itembgact = 2131165416;
        public static final int itembgf = 2131165417;
        public static final int itembgslt1 = 2131165418;
        public static final int itemdarkbg = 2131165419;
        public static final int itemdarkbgf = 2131165420;
        public static final int itemplaybtnslt = 2131165421;
        public static final int itemutvbg = 2131165423;
        public static final int itemutvbg2 = 2131165424;
        public static final int itemutvbgf = 2131165425;
        public static final int itemutvbgf2 = 2131165426;
        public static final int lineglow600px = 2131165431;
        public static final int list2bg = 2131165432;
        public static final int list2itembgf = 2131165433;
        public static final int list2itemselected = 2131165434;
        public static final int list2itemselected1 = 2131165435;
        public static final int list3actbg = 2131165436;
        public static final int list3bg = 2131165437;
        public static final int list3itembg = 2131165438;
        public static final int list4bg = 2131165439;
        public static final int list4itembg = 2131165440;
        public static final int list4itembgf = 2131165441;
        public static final int list5actbg = 2131165442;
        public static final int list5actbg2 = 2131165443;
        public static final int list5bg = 2131165444;
        public static final int list5bg2 = 2131165445;
        public static final int list5bg3 = 2131165446;
        public static final int list5bg_44 = 2131165447;
        public static final int list5bgtrans = 2131165449;
        public static final int list5itembgyellow = 2131165450;
        public static final int list6bg = 2131165451;
        public static final int list6v7bg = 2131165452;
        public static final int listitembg = 2131165454;
        public static final int listutvitembg = 2131165455;
        public static final int listutvitembg2a = 2131165456;
        public static final int listutvitembg2n = 2131165457;
        public static final int listutvitembg2s = 2131165458;
        public static final int logo_talmefen = 2131165460;
        public static final int smarttv = 2131165474;
        public static final int smarttvbanner = 2131165475;
        public static final int grid2selbg = 2131165401;
        public static final int ilistborder = 2131165406;
        public static final int ilistbgoutrigger = 2131165405;
        public static final int itemselector = 2131165422;
        public static final int list5bgnormal = 2131165448;
        public static final int list6v7listbg = 2131165453;
        public static final int titlebg = 2131165477;

        private drawable() {
        }
    }

    public static final class id {
        public static final int demo_login = 2131296364;
        public static final int demo_url_loading = 2131296365;
        public static final int imgview = 2131296466;
        public static final int item_icon = 2131296482;
        public static final int test_login = 2131296611;
        public static final int test_url_loading = 2131296612;
        public static final int grid2_flag = 2131296445;
        public static final int grid2_flag2 = 2131296446;
        public static final int grid2_flag3 = 2131296447;
        public static final int grid2_image = 2131296448;
        public static final int grid2_title = 2131296449;
        public static final int item3logo = 2131296471;
        public static final int item3title = 2131296472;
        public static final int item4logo = 2131296473;
        public static final int item4title = 2131296474;
        public static final int item5bg = 2131296475;
        public static final int item5logo = 2131296476;
        public static final int item5sub = 2131296477;
        public static final int item5title = 2131296478;
        public static final int item_comment = 2131296479;
        public static final int item_fav = 2131296480;
        public static final int item_fav1 = 2131296481;
        public static final int item_image = 2131296483;
        public static final int item_lock = 2131296484;
        public static final int item_q = 2131296485;
        public static final int item_title = 2131296486;
        public static final int item_ts = 2131296488;
        public static final int item_ts1 = 2131296489;
        public static final int item_y = 2131296490;
        public static final int itemfav = 2131296491;
        public static final int itemflag = 2131296492;
        public static final int itemlogo = 2131296493;
        public static final int itemlogo2 = 2131296494;
        public static final int itemlogo6 = 2131296495;
        public static final int itemlogobg = 2131296496;
        public static final int itemnum = 2131296497;
        public static final int itemtext = 2131296498;
        public static final int itemtitle = 2131296499;
        public static final int itemtitle2 = 2131296500;
        public static final int itemtitle6 = 2131296501;
        public static final int itemts6 = 2131296502;
        public static final int itemutv2logoleft = 2131296503;
        public static final int itemutv2logoright = 2131296504;
        public static final int itemutv2title = 2131296505;
        public static final int main = 2131296517;
        public static final int tag_imgurl = 2131296601;
        public static final int video_loading = 2131296637;
        public static final int welcome_loading = 2131296639;

        private id() {
        }
    }

    public static final class layout {
        public static final int custom_main = 2131492894;
        public static final int grid2bg = 2131492906;
        public static final int grid2itembak = 2131492908;
        public static final int grid2normalbg = 2131492909;
        public static final int grid2scrollbg = 2131492910;
        public static final int grid2scrollthumb = 2131492911;
        public static final int grid2selbg = 2131492912;
        public static final int griditem2 = 2131492915;
        public static final int griditemmovie2h2 = 2131492923;
        public static final int gridview = 2131492927;
        public static final int ilist3colitem = 2131492930;
        public static final int ilistitem = 2131492932;
        public static final int ilistitem2 = 2131492933;
        public static final int imageview = 2131492940;
        public static final int list5itemn2 = 2131492946;
        public static final int list6v71item2 = 2131492955;
        public static final int grid2item = 2131492907;
        public static final int grid2view = 2131492913;
        public static final int griditem = 2131492914;
        public static final int griditem4a = 2131492916;
        public static final int griditembase = 2131492917;
        public static final int griditemm = 2131492918;
        public static final int griditemmovie2 = 2131492919;
        public static final int griditemmovie2a = 2131492920;
        public static final int griditemmovie2b = 2131492921;
        public static final int griditemmovie2h = 2131492922;
        public static final int griditemmovie2i = 2131492924;
        public static final int griditemmovielist = 2131492925;
        public static final int griditemq = 2131492926;
        public static final int ilist0item = 2131492929;
        public static final int ilistdarkitem = 2131492931;
        public static final int ilistitem2_px = 2131492934;
        public static final int ilistitem2c = 2131492935;
        public static final int ilistitem_px = 2131492936;
        public static final int ilistitemkandy = 2131492937;
        public static final int ilistutvitem = 2131492938;
        public static final int ilistutvitem2 = 2131492939;
        public static final int list2item = 2131492941;
        public static final int list3item = 2131492942;
        public static final int list4item = 2131492943;
        public static final int list5item = 2131492944;
        public static final int list5itemn = 2131492945;
        public static final int list5itemn_44 = 2131492947;
        public static final int list5itemsc = 2131492948;
        public static final int list5itemu = 2131492949;
        public static final int list5itemu2 = 2131492950;
        public static final int list5itemu3 = 2131492951;
        public static final int list6item = 2131492952;
        public static final int list6v70item = 2131492953;
        public static final int list6v71item = 2131492954;
        public static final int list6v72item = 2131492956;
        public static final int list6v73item = 2131492957;
        public static final int listutvitem = 2131492958;
        public static final int main = 2131492959;
        public static final int welcome = 2131492986;
        public static final int welcome_video = 2131492987;

        private layout() {
        }
    }

    public static final class string {
        public static final int about = 2131623963;
        public static final int app_name = 2131623964;
        public static final int clean = 2131623966;
        public static final int confirm_clean = 2131623967;
        public static final int confirm_exit = 2131623968;
        public static final int dialogtitle = 2131623969;
        public static final int downloadfail1 = 2131623975;
        public static final int downloadfail2 = 2131623976;
        public static final int downloadfail3 = 2131623977;
        public static final int init_url = 2131624030;
        public static final int license_prompt_msg = 2131624032;
        public static final int license_prompt_title = 2131624033;
        public static final int localapp_url = 2131624034;
        public static final int market_url = 2131624035;
        public static final int server_url = 2131624041;
        public static final int setting_url = 2131624043;

        private string() {
        }
    }

    public static final class style {
        public static final int Trancelust = 2131689792;
        public static final int anim_startup = 2131689868;

        private style() {
        }
    }

    private R() {
    }
}
