// Prompts are the page's only channel to MainActivity, which answers them from index.html alone.
var plan = document.getElementById("plan");

document.getElementById("import").addEventListener("change", function (event) {
    var file = event.target.files[0];
    if (file) {
        var reader = new FileReader();
        reader.onload = function () {
            plan.value = reader.result;
        };
        reader.readAsText(file);
    }
});

document.getElementById("export").addEventListener("click", function () {
    prompt("majic-wave-export", JSON.stringify({name: "majic-wave-plan.txt", data: plan.value}));
});

document.getElementById("print").addEventListener("click", function () {
    var pre = document.createElement("pre");
    pre.textContent = plan.value;
    prompt("majic-wave-print", pre.outerHTML);
});
