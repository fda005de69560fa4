// Stand-in for Paper, which can't be had here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import standin.Views;

public interface MenuType {
    Typed MERCHANT = new Typed();

    final class Typed implements MenuType {
        public Builder builder() { return new Builder(); }
    }

    final class Builder {
        private Merchant merchant;

        public Builder merchant(Merchant merchant) {
            this.merchant = merchant;
            return this;
        }

        /**
         * Ignores the flag; Paper uses it to check menu reach.
         */
        public Builder checkReachable(boolean check) { return this; }

        public InventoryView build(HumanEntity player) { return Views.merchant(player, merchant); }
    }
}
