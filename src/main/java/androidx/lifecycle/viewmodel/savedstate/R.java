package androidx.lifecycle.viewmodel.savedstate;

/** @noinspection ALL*/
@SuppressWarnings("all")
public final class R {

    private R() {}

    public static final class id {
        public static int view_tree_saved_state_registry_owner = 0x7F0901D4;
        public static int view_tree_view_model_store_owner = 0x7F0901D5;

        private id() {}
    }

}
