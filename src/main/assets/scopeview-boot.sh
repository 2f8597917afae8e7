#!/system/bin/sh
# ScopeView root boot user=__USER_ID__
# Installed by ScopeView into service.d; the root manager runs it once per boot. It waits until
# user __USER_ID__ is unlocked, checks that the app still owns uid __APP_UID__ (a reinstalled
# package under the same name gets another uid and is left alone), then sends the app's boot
# receiver the root boot action, which runs BootRestore with source "root_boot". Each step is
# written to the receipt next to this file; the app reads its boot_id and phase lines back.
user=__USER_ID__
uid=__APP_UID__
package=io.github.rennetor.scopeview
receipt="${0%.sh}.status"
boot_id=$(cat /proc/sys/kernel/random/boot_id 2>/dev/null)

write_receipt() {
    # Written to a temporary file and moved, so the app never reads half a receipt.
    umask 077
    printf '# ScopeView root boot status user=%s\nboot_id=%s\nphase=%s\n' "$user" "$boot_id" "$1" \
        > "$receipt.tmp.$$" && mv -f "$receipt.tmp.$$" "$receipt"
}

write_receipt waiting
# service.d starts before boot completes; the receiver can only run once the user's
# credential-protected storage is unlocked. Gives up after 30 minutes.
waited=0
until [ "$(getprop sys.boot_completed)" = 1 ] && [ "$(getprop sys.user.$user.ce_available)" = true ]; do
    if [ "$waited" -ge 1800 ]; then write_receipt unlock_timeout; exit 0; fi
    sleep 5
    waited=$((waited + 5))
done

if [ "$(stat -c %u "/data/user_de/$user/$package" 2>/dev/null)" != "$uid" ]; then
    write_receipt package_changed
    exit 0
fi

# An explicit broadcast from root reaches the receiver even though it is not exported.
if am broadcast --user "$user" -a "$package.action.ROOT_BOOT_RESTORE" -n "$package/.BootRestoreReceiver" \
    > /dev/null 2>&1; then
    write_receipt broadcast_sent
else
    write_receipt broadcast_failed
fi
