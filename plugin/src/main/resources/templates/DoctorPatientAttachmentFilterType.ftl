<label for="${name!?html}">${label!?html}</label>
<select id="${name!?html}" name="${name!?html}">
    <option value="-1"></option>
</select>
<script>
    (function () {
        var select = document.getElementById("${name!?js_string}");
        var selected = "${value!?js_string}";
        // The plugin's own web service lists the doctors or patients linked to the current user.
        fetch("${contextPath!?js_string}/web/json/plugin/id.co.valroza.dobbs.plugin.DoctorPatientAttachmentFilterType/service?type=${type!?url('UTF-8')}")
            .then(function (response) { return response.json(); })
            .then(function (data) {
                (data.dataLoader || []).forEach(function (item) {
                    var option = document.createElement("option");
                    option.value = item.id;
                    option.textContent = item.name;
                    option.selected = (item.id === selected);
                    select.appendChild(option);
                });
            });
    })();
</script>
