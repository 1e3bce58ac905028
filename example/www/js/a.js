console.log("synced");
